package io.agora.fpaService;

/*
 * constants of the fpa module
 * */

public class Constants {
    /**
     * param illegal
     */
    public final static int ERROR_PARAM_ERROR = -1;
    /**
     * operate too often
     */
    public final static int ERROR_TOO_OFTEN = -2;
    /**
     * chain key of the http header
     */
    public final static String CHAN_ID_HEADER = "chan_id";
    /*
     * remap real request path
     * */
    public final static String REAL_PATH = "real_path";
    /**
     * base host
     */
    public final static String BASE_HOST = "127.0.0.1";

    // local server status
    /*
     * the server did not start
     * */
    public final static int LOCAL_SERVER_STATUS_IDLE = 0x0;
    /*
     * the server is building
     * */
    public final static int LOCAL_SERVER_STATUS_BUILDING = 0x1;
    /*
     * the server is in error
     * */
    public final static int LOCAL_SERVER_STATUS_BUILDING_ERROR = 0x2;
    /*
     * the server is ok
     * */
    public final static int LOCAL_SERVER_STATUS_OK = 0x3;

    // internal errors
    /*
     * the local server was stopped
     * */
    public final static int ERR_LOCAL_SERVER_STOPPED = 0x2;
    /**
     * method execute success
     */
    public final static int ERR_OK = 0;
    /*
     * fpa module was not initialized when calling some methods
     * */
    public final static int ERR_FPA_NOT_INITIALIZED = 0x1;

}
