package com.obdator.api.mobiledef.client;

import com.google.gson.reflect.TypeToken;
import com.obdator.api.model.MobileDefinition;
import com.obdator.cloud.req.client.ApiClient;
import com.obdator.cloud.req.client.ApiClientFactory;
import com.obdator.cloud.req.client.ApiException;
import com.obdator.cloud.req.client.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the mobile definition service.
 */
public class MobileDefApi {
    private final ApiClient apiClient = ApiClientFactory.create();

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * GET /MobileDefinitions?ids=1,2,... Authorization carries the encoded auth request.
     */
    public List<MobileDefinition> getDefinitions(String token, String mid1, String authorization, List<Integer> ids) throws ApiException {
        List<ApiParam> queryParams = new ArrayList<ApiParam>();
        queryParams.add(new ApiParam("ids", apiClient.parameterToString(ids)));
        Map<String, String> headers = apiClient.buildHeaders(new HashMap<String, String>(), token, mid1, null, null, null, null, null);
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        return apiClient.<List<MobileDefinition>>execute(apiClient.invokeAPI("/MobileDefinitions", "GET", queryParams, new ArrayList<ApiParam>(), null,
                headers, new HashMap<String, Object>(), new String[]{}, null), new TypeToken<List<MobileDefinition>>(){}.getType()).getData();
    }
}
