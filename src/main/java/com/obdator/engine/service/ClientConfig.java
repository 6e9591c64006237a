package com.obdator.engine.service;

/**
 * User agent and timeouts, in milliseconds, shared by the AdServiceClient clients.
 */
public class ClientConfig {

    public String getUserAgent() {
        return "AdapiClient/1.0/java";
    }

    public long getConnectTimeout() {
        return 30000;
    }

    public long getReadTimeout() {
        return 30000;
    }

    public long getWriteTimeout() {
        return 30000;
    }
}
