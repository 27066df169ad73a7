/*
 * Carries the settings that FpaService.start reads: app id and token, which start requires to be
 * non-empty, a log level, a log file size in kilobytes and a log path, and a map from names to
 * integer chain ids that start serializes to JSON. Instances are plain mutable holders that do no
 * validation of their own.
 */
package io.agora.fpaService;

import java.util.HashMap;
import java.util.Map;

public class FpaConfig {
    private String appId;

    private String token;

    private int logLevel;
    private int fileSizeInKb;

    private String logFilePath;

    private Map<String, Integer> chainIdTable;

    /**
     * Stores every argument as given, including nulls and the caller's own map, so later edits to
     * that map are seen through this config.
     */
    public FpaConfig(String appId,
                     String token,
                     int logLevel,
                     int fileSizeInKb,
                     String logFilePath,
                     Map<String, Integer> chainIdTable) {
        this.appId = appId;
        this.token = token;
        this.logLevel = logLevel;
        this.logFilePath = logFilePath;
        this.chainIdTable = chainIdTable;
        this.fileSizeInKb = fileSizeInKb;
    }

    /**
     * Defaults: appId and token stay null, so start rejects this config until both are set; file
     * size is 1024 KB, and the empty map makes start pass no chain table at all.
     */
    public FpaConfig() {
        this.appId = null;
        this.token = null;
        this.logLevel = 0;
        this.fileSizeInKb = 1024;
        this.logFilePath = null;
        this.chainIdTable = new HashMap<>();
    }

    public int getFileSizeInKb() {
        return fileSizeInKb;
    }

    public void setFileSizeInKb(int fileSizeInK) {
        this.fileSizeInKb = fileSizeInK;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes made through it alter what
     * start will send.
     */
    public Map<String, Integer> getChainIdTable() {
        return chainIdTable;
    }

    public void setChainIdTable(Map<String, Integer> chainIdTable) {
        this.chainIdTable = chainIdTable;
    }

    /**
     * The chain table and file size are not part of this text.
     */
    @Override
    public String toString() {
        return "FPAConfig{" +
                "appId='" + appId + '\'' +
                ", token='" + token + '\'' +
                ", logLevel=" + logLevel +
                ", logFilePath=" + logFilePath +
                '}';
    }
}
