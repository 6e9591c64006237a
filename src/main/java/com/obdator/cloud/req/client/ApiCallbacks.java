package com.obdator.cloud.req.client;

/**
 * Callbacks of the REST clients.
 */
public final class ApiCallbacks {

    /**
     * Told when a request body has been written.
     */
    public interface ApiCallback {
        void onUploadProgress(long bytesWritten, long contentLength, boolean done);
    }
}
