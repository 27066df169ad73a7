/*
 * Starts a local HTTP origin on a free port and builds the service with a chain-id table that maps
 * that origin's host to id 1. It then fetches once through the service's HTTP proxy and once
 * straight at the proxy port with chain-id and real-path headers. The service is destroyed before
 * the origin stops, and the origin answers each request with the path it received.
 */
package io.agora.fpaService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/** The library's example: fetches from a local origin through the proxy and by chain id. */
public class FpaExample implements FpaServiceObserver {
    public static void main(String[] args) throws Exception {
        HttpServer origin = startOrigin();
        // Port 0 at bind time means the actual port must be read back; this host:port string is
        // both the table key and the URL authority.
        String host = Constants.BASE_HOST + ":" + origin.getAddress().getPort();
        FpaService service = FpaService.createFpaService(new FpaConfig("app", "token-1", 0, 1024, null, Map.of(host, 1)));
        service.registerFpaServiceObserver(new FpaExample());
        int port = service.getHttpProxyPort();
        System.out.println("through the proxy: " + fetch("http://" + host + "/hello", port, null, null));
        // Port 0 means no proxy, so the request goes straight to the service port; chain id "1"
        // picks the origin from the table, and the origin answers with "/real" rather than "/".
        System.out.println("by chain id: " + fetch("http://" + Constants.BASE_HOST + ":" + port + "/", 0, "1", "/real"));
        System.out.println("renewToken: " + service.renewToken("token-2"));
        System.out.println(FpaService.getSdkVersion() + ", " + FpaService.getBuildInfo());
        service.destroy();
        origin.stop(0);
    }

    @Override
    public void onEvent(int event, int code) {
        System.out.println("event " + event + ", code " + code);
    }

    @Override
    public void onTokenWillExpireEvent(String token) {
        System.out.println("token will expire: " + token);
    }

    /** An origin whose answer names the path it was asked for. */
    static HttpServer startOrigin() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 asks for the system default.
        HttpServer origin = HttpServer.create(new InetSocketAddress(Constants.BASE_HOST, 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = ("origin got " + exchange.getRequestURI().getPath()).getBytes();
            // The fixed length must equal the bytes written next, or the exchange is cut short or
            // left waiting.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        return origin;
    }

    /** The body of a GET, or its status when not 200; 0 or null leaves a part out. */
    static String fetch(String url, int proxyPort, String chanId, String realPath) throws IOException {
        Proxy proxy = proxyPort == 0 ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Constants.BASE_HOST, proxyPort));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        if (chanId != null) connection.setRequestProperty(Constants.CHAN_ID_HEADER, chanId);
        if (realPath != null) connection.setRequestProperty(Constants.REAL_PATH, realPath);
        int status = connection.getResponseCode();
        // The status is checked first so that error answers come back as text such as "status 502"
        // instead of being read as a body.
        return status != 200 ? "status " + status : new String(connection.getInputStream().readAllBytes());
    }
}
