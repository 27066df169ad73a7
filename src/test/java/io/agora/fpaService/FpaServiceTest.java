/*
 * Runs JUnit tests under Robolectric. Each test instance starts its own origin in field
 * initializers and records observer callbacks in a queue, as "event/code" strings or token
 * strings, so tests can poll them with timeouts. create() stores the service in a field that
 * stop() tears down after each test, so stop() relies on create() having run first.
 */
package io.agora.fpaService;

import static io.agora.fpaService.Constants.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpaServiceTest implements FpaServiceObserver {
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a fresh instance for every test method, so each test gets its own origin on its
     * own port.
     */
    private final HttpServer origin = FpaExample.startOrigin();
    private final String originHost = BASE_HOST + ":" + origin.getAddress().getPort();
    private FpaService service;

    /**
     * The constructor is declared only so that the IOException from startOrigin in the field
     * initializers can propagate.
     */
    public FpaServiceTest() throws Exception {
    }

    @Override
    public void onEvent(int event, int code) {
        seen.add(event + "/" + code);
    }

    @Override
    public void onTokenWillExpireEvent(String token) {
        seen.add(token);
    }

    @After
    public void stop() {
        origin.stop(0);
        service.unregisterFpaServiceObserver();
        service.destroy();
    }

    private FpaConfig config() {
        // Chain id 7 maps to this test's origin, which routesByChainId relies on.
        return new FpaConfig("app", "token-1", 0, 1024, null, Map.of(originHost, 7));
    }

    private FpaService create() throws Exception {
        return service = FpaService.createFpaService(config());
    }

    @Test
    public void startsOnceAndStops() throws Exception {
        // A HashMap is used because Map.of rejects null values; a null chain id makes creation
        // throw.
        Map<String, Integer> bad = new HashMap<>();
        bad.put(originHost, null);
        assertThrows(RuntimeException.class, () -> FpaService.createFpaService(new FpaConfig("app", "t", 0, 1, null, bad)));
        assertTrue(create().getHttpProxyPort() > 0);
        // A second create while one service is running throws, yet the field still holds the
        // running service.
        assertThrows(RuntimeException.class, this::create);
        service.destroy();
        // After destroy the proxy port reads negative, a second destroy is tolerated, and the
        // calls below all return -1.
        assertTrue(service.getHttpProxyPort() < 0);
        service.destroy();
        assertEquals(-1, service.updateChainIdTable(Map.of(originHost, 8)));
        assertEquals(-1, service.renewToken("token-2"));
        assertEquals(-1, service.setParameters("{}"));
        // An empty token is rejected at creation.
        assertThrows(RuntimeException.class, () -> FpaService.createFpaService(new FpaConfig("app", "", 0, 1, null, null)));
    }

    @Test
    public void sendsEventsToTheObserver() throws Exception {
        create().registerFpaServiceObserver(this);
        service.destroy();
        // Destroy reports IDLE with ERR_LOCAL_SERVER_STOPPED to the registered observer.
        assertEquals(LOCAL_SERVER_STATUS_IDLE + "/" + ERR_LOCAL_SERVER_STOPPED, seen.poll(5, SECONDS));
        service.unregisterFpaServiceObserver();
        // start restarts a destroyed service and reports to the observer passed here, even though
        // it was unregistered, first BUILDING then OK.
        assertEquals(ERR_OK, service.start(config(), this));
        assertEquals(LOCAL_SERVER_STATUS_BUILDING + "/" + ERR_OK, seen.poll(5, SECONDS));
        assertEquals(LOCAL_SERVER_STATUS_OK + "/" + ERR_OK, seen.poll(5, SECONDS));
        service.unregisterFpaServiceObserver();
        service.destroy();
        // Once the observer is unregistered, destroy delivers nothing within a second.
        assertNull(seen.poll(1, SECONDS));
    }

    @Test
    public void noticesTokenExpiry() throws Exception {
        create().registerFpaServiceObserver(this);
        // A 30-second TTL makes the service warn about the current token within 5 seconds, and
        // after a renewal it warns with the new one.
        assertEquals(ERR_OK, service.setParameters("{\"token_ttl_s\":30}"));
        assertEquals("token-1", seen.poll(5, SECONDS));
        assertEquals(ERR_OK, service.renewToken("token-2"));
        assertEquals("token-2", seen.poll(5, SECONDS));
    }

    @Test
    public void proxiesAbsoluteRequests() throws Exception {
        String url = "http://" + originHost + "/hello";
        assertEquals("origin got /hello", FpaExample.fetch(url, create().getHttpProxyPort(), null, null));
    }

    @Test
    public void routesByChainId() throws Exception {
        String url = "http://" + BASE_HOST + ":" + create().getHttpProxyPort() + "/own";
        // The chain-id header selects the origin, and the real-path header replaces the request's
        // own path "/own".
        assertEquals("origin got /real", FpaExample.fetch(url, 0, "7", "/real"));
        assertEquals(ERR_OK, service.updateChainIdTable(Map.of(originHost, 9)));
        // After the remap, id 7 no longer exists, so the request gets 502.
        assertEquals("status 502", FpaExample.fetch(url, 0, "7", "/real"));
        // An empty table is refused and the previous table stays in place, so id 9 still routes;
        // with no real-path header, the request's own path is forwarded.
        assertEquals(-1, service.updateChainIdTable(new HashMap<>()));
        assertEquals("origin got /own", FpaExample.fetch(url, 0, "9", null));
    }
}
