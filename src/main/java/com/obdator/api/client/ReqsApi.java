package com.obdator.api.client;

import com.obdator.api.dto.ReqsRequest;
import com.obdator.api.dto.ReqsResponse;
import com.obdator.cloud.req.client.ApiClient;
import com.obdator.cloud.req.client.ApiClientFactory;
import com.obdator.cloud.req.client.ApiException;
import com.obdator.cloud.req.client.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client of the sample request service.
 */
public class ReqsApi {
    private final ApiClient apiClient = ApiClientFactory.create();

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * POST /Reqs with the hashes; returns the requests for them.
     */
    public ReqsResponse reqsPost(String token, String mid1, String mid2, String mid3, ReqsRequest body, String sv, String clientHost, String os) throws ApiException {
        return apiClient.<ReqsResponse>execute(apiClient.invokeAPI("/Reqs", "POST", new ArrayList<ApiParam>(), new ArrayList<ApiParam>(), body,
                apiClient.buildHeaders(new HashMap<String, String>(), token, mid1, mid2, mid3, sv, clientHost, os),
                new HashMap<String, Object>(), new String[]{}, null), ReqsResponse.class).getData();
    }
}
