package com.obdator.api2;

import com.obdator.api.device.model.PushToken;
import com.obdator.cloud.req.client.ApiClient;
import com.obdator.cloud.req.client.ApiClientFactory;
import com.obdator.cloud.req.client.ApiException;
import com.obdator.cloud.req.client.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client of the device service's push token registration.
 */
public class PushTokenApi {
    private final ApiClient apiClient = ApiClientFactory.create();

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * PUT /PushToken with the token.
     */
    public void pushTokenPut(String token, String mid1, String mid2, String mid3, PushToken body, String sv, String clientHost, String os) throws ApiException {
        apiClient.execute(apiClient.invokeAPI("/PushToken", "PUT", new ArrayList<ApiParam>(), new ArrayList<ApiParam>(), body,
                apiClient.buildHeaders(new HashMap<String, String>(), token, mid1, mid2, mid3, sv, clientHost, os),
                new HashMap<String, Object>(), new String[]{}, null));
    }
}
