/*
 * Wraps the native FPA engine as one process-wide instance: createFpaService starts it, start
 * allocates the native object with nativeSetup and launches it with the config, and destroy
 * releases it. The mNativePtr field, which nativeSetup must fill in and destroy resets to 0, marks
 * a live engine; updateChainIdTable, renewToken and setParameters return -1 while it is 0. Every
 * public instance method locks on the FpaService class object. Engine events come back through the
 * static handle methods, which forward them to the registered observer.
 */
package io.agora.fpaService;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public final class FpaService {
    /*
     * observer for the callbacks from native code
     * */
    private FpaServiceObserver mListener;
    // set by native code

    private long mNativePtr = 0;

    static {
        // Both libraries load when the class is first initialized, before any native method can
        // run.
        System.loadLibrary("agora_fpa_service");
        System.loadLibrary("agora_fpa_sdk");
    }

    /**
     * Holder idiom: the JVM builds the single instance only when this nested class is first used,
     * which happens in createFpaService.
     */
    private static final class sInstanceHolder {
        static final FpaService sInstance = new FpaService();
    }


    private FpaService() {
        mListener = null;
    }

    /**
     * Returns the shared instance only when start reports ERR_OK; any other code releases the
     * native object and throws with that code. A second call while running throws from start,
     * because mNativePtr is already nonzero.
     */
    public static FpaService createFpaService(final FpaConfig config) throws Exception {
        synchronized (FpaService.class) {
            int code = sInstanceHolder.sInstance.start(config, null);
            if (Constants.ERR_OK == code) {
                return sInstanceHolder.sInstance;
            }
            sInstanceHolder.sInstance.destroy();
            throw new RuntimeException("FPA service create failed, code=" + code);
        }
    }


    public int registerFpaServiceObserver(final FpaServiceObserver listener) {
        synchronized (FpaService.class) {
            mListener = listener;
        }
        return Constants.ERR_OK;
    }

    public int unregisterFpaServiceObserver() {
        synchronized (FpaService.class) {
            mListener = null;
        }
        return Constants.ERR_OK;
    }

    public void destroy() {
        synchronized (FpaService.class) {
            if (mNativePtr != 0) {
                nativeRelease();
                mNativePtr = 0;
            }
        }
    }


    /**
     * 初始化引擎并开始工作.
     *
     * @param config   appId、token、日志及链路配置
     * @param listener 引擎回调的接口，可为空
     * @throws Exception 启动失败时抛出
     */
    public int start(final FpaConfig config, final FpaServiceObserver listener) throws Exception {
        synchronized (FpaService.class) {
            if (mNativePtr != 0) {
                throw new RuntimeException("FPA service had started, can start after release");
            }

            if (TextUtils.isEmpty(config.getAppId()) || TextUtils.isEmpty(config.getToken())) {
                throw new RuntimeException("appId and token not empty");
            }
            if (nativeSetup() < 0) {
                throw new RuntimeException("allocate native object failed");
            }

            // A nonnegative result from nativeSetup is not enough; the pointer must also have been
            // written.
            if (0 == mNativePtr) {
                throw new RuntimeException("native setup failed");
            }

            // A null listener keeps any observer registered earlier, so createFpaService, which
            // passes null, never clears one.
            if (listener != null && listener != mListener) {
                mListener = listener;
            }

            // Example: a table mapping "video" to 3 becomes the string {"video":3}; a null or
            // empty table sends null to native.
            String chanIdTablestr = null;
            if (null != config.getChainIdTable() && !config.getChainIdTable().isEmpty()) {
                JSONObject jsonObject = new JSONObject(config.getChainIdTable());
                chanIdTablestr = jsonObject.toString();
            }

            // This instance is passed wrapped in a WeakReference, the same type the handle methods
            // below unwrap when forwarding events.
            return nativeServiceStart(
                    new WeakReference<FpaService>(this),
                    config.getAppId(), config.getToken(),
                    config.getLogLevel(),
                    config.getFileSizeInKb(),
                    config.getLogFilePath(),
                    chanIdTablestr);
        }
    }

    public int updateChainIdTable(final Map<String, Integer> chains) {
        synchronized (FpaService.class) {
            // Null or empty maps get -1 before any serializing, the same result as a stopped
            // engine.
            if (mNativePtr == 0 || chains == null || chains.isEmpty()) {
                return -1;
            }
            JSONObject jsonObject = new JSONObject(chains);
            return nativeUpdateChainInfos(jsonObject.toString());
        }
    }


    public int renewToken(String token) {
        synchronized (FpaService.class) {
            if (mNativePtr == 0) {
                return -1;
            }
            return nativeRenewToken(token);
        }
    }

    /*
     *
     * set internal parameters
     * */
    public int setParameters(String parameters) {
        synchronized (FpaService.class) {
            if (mNativePtr == 0) {
                return -1;
            }

            return nativeSetParameters(parameters);
        }

    }


    /**
     * get from FPA engine.
     */
    public int getHttpProxyPort() {
        synchronized (FpaService.class) {
            return nativeGetHttpProxyPort();
        }
    }


    /**
     * Static and unsynchronized, so it can be called before any instance is created.
     */
    public static String getSdkVersion() {
        return nativeGetSDKVersion();
    }


    public static String getBuildInfo() {
        return nativeGetBuildInfo();
    }


    // native stuff


    private native int nativeSetup();

    private native int nativeServiceStart(
            WeakReference<FpaService> thiz,
            String appId,
            String token,
            int log_level,
            int max_file_size,
            String log_file_path,
            final String chainIdTbl
    );

    private native int nativeRelease();

    private native int nativeSetParameters(String parameters);

    private native int nativeUpdateChainInfos(String infos);

    private native int nativeRenewToken(String token);

    private native int nativeGetHttpProxyPort();

    private native static String nativeGetSDKVersion();

    private native static String nativeGetBuildInfo();


    /**
     * Static entry for engine events: a null or cleared reference, or no registered observer,
     * drops the event without error.
     */
    private static void handleOnEvent(final WeakReference<FpaService> ref, int event, int code) {
        if (null != ref && ref.get() != null) {
            FpaServiceObserver listener = ref.get().mListener;
            if (null != listener) {
                listener.onEvent(event, code);
            }
        }
    }

    /**
     * Same delivery rule as handleOnEvent, applied to the token expiry notice.
     */
    private static void handleOnTokenWillExpireEvent(final WeakReference<FpaService> ref, String token) {
        if (null != ref && ref.get() != null) {
            FpaServiceObserver listener = ref.get().mListener;
            if (null != listener) {
                listener.onTokenWillExpireEvent(token);
            }
        }
    }
}
