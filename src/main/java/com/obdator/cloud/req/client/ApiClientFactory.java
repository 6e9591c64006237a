package com.obdator.cloud.req.client;

public final class ApiClientFactory {

    public static ApiClient create() {
        return new ApiClient();
    }
}
