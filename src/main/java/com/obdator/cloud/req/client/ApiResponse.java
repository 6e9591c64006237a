package com.obdator.cloud.req.client;

/**
 * The body of a successful call, as the requested type.
 */
public class ApiResponse<T> {
    private final T data;

    public ApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
