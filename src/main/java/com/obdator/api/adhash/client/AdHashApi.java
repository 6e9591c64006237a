package com.obdator.api.adhash.client;

import com.obdator.api.adhash.model.Response;
import com.obdator.cloud.req.client.ApiClient;
import com.obdator.cloud.req.client.ApiClientFactory;
import com.obdator.cloud.req.client.ApiException;
import com.obdator.cloud.req.client.ApiParam;
import com.obdator.model.Request;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client of the determination (hash lookup) service.
 */
public class AdHashApi {
    private final ApiClient apiClient = ApiClientFactory.create();

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * POST /Hashes with the hash sets; returns their determinations.
     */
    public Response postHashes(String token, String mid1, String mid2, String mid3, Request body, String sv, String clientHost, String os) throws ApiException {
        return apiClient.<Response>execute(apiClient.invokeAPI("/Hashes", "POST", new ArrayList<ApiParam>(), new ArrayList<ApiParam>(), body,
                apiClient.buildHeaders(new HashMap<String, String>(), token, mid1, mid2, mid3, sv, clientHost, os),
                new HashMap<String, Object>(), new String[]{}, null), Response.class).getData();
    }
}
