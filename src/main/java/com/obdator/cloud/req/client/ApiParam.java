package com.obdator.cloud.req.client;

/**
 * A query parameter name and value.
 */
public class ApiParam {
    private final String name;
    private final String value;

    public ApiParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
