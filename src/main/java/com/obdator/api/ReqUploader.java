/*
 * Sends a ReqData object as a JSON POST to the "/Req" path through an ApiClient, with the caller's
 * identifying values carried as HTTP headers. The upload methods run validateUploadArgs, which
 * rejects missing required values; then buildUploadCall assembles the headers and the Call, and
 * client.execute runs it. The only state shared between calls is progressInterceptor, which lives
 * on the client's shared HTTP client. Each build removes the interceptor this instance added last
 * before it may add a new one.
 */
package com.obdator.api;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.obdator.cloud.req.client.ApiCallbacks;
import com.obdator.cloud.req.client.ApiClient;
import com.obdator.cloud.req.client.ApiClientFactory;
import com.obdator.cloud.req.client.ApiException;
import com.obdator.cloud.req.client.ApiParam;
import com.obdator.cloud.req.client.ApiResponse;
import com.obdator.cloud.req.client.ProgressResponseBody;
import com.obdator.model2.ReqData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqUploader {
    private ApiClient client;
    /**
     * The interceptor this instance last added to the client's network interceptors, kept so that
     * the next build can remove it again.
     */
    private Interceptor progressInterceptor;

    public ReqUploader() {
        // Falls back to a client from ApiClientFactory when none is supplied.
        this(ApiClientFactory.create());
    }

    public ReqUploader(ApiClient client) {
        this.client = client;
    }

    public ApiClient getClient() {
        return this.client;
    }

    /**
     * Performs no required-argument checks of its own; any null header value is left out instead
     * of failing, so callers that need validation go through validateUploadArgs.
     */
    public Call buildUploadCall(String token, String mid1, String mid2, String mid3, ReqData reqdata, String sv, String clientHost, String os, final ProgressResponseBody.ProgressListener progressListener, final ApiCallbacks.ApiCallback callback)
            throws ApiException {
        // The ReqData becomes the request body, which the client serializes under the JSON content
        // type chosen below.
        Object postBody = reqdata;

        // request path
        String path = "/Req";

        // query params
        List<ApiParam> queryParams = new ArrayList<ApiParam>();
        // Both query lists stay empty; every caller value travels in a header.
        List<ApiParam> collectionQueryParams = new ArrayList<ApiParam>();

        Map<String, String> headerParams = new HashMap<String, String>();
        // Each header is added only when its value is non-null, so a null os simply produces a
        // request without an "os" header.
        if (token != null)
            headerParams.put("token", client.parameterToString(token));
        if (sv != null)
            headerParams.put("sv", client.parameterToString(sv));
        if (mid1 != null)
            headerParams.put("mid1", client.parameterToString(mid1));
        if (mid2 != null)
            headerParams.put("mid2", client.parameterToString(mid2));
        if (mid3 != null)
            headerParams.put("mid3", client.parameterToString(mid3));
        if (clientHost != null)
            headerParams.put("client_host", client.parameterToString(clientHost));
        if (os != null)
            headerParams.put("os", client.parameterToString(os));

        Map<String, Object> formParams = new HashMap<>();

        final String[] localVarAccepts = {
                "application/json"
        };
        final String localVarAccept = client.selectHeaderAccept(localVarAccepts);
        // Accept is set only if the client picks a value, but Content-Type below is put
        // unconditionally.
        if (localVarAccept != null)
            headerParams.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
                "application/json"
        };

        final String localVarContentType = client.selectHeaderContentType(localVarContentTypes);
        headerParams.put("Content-Type", localVarContentType);

        // The interceptor list belongs to the client's HTTP client and is used by every call made
        // through it, so the old wrapper must come off first; otherwise each build would stack
        // another one and progress would also reach stale listeners.
        if (progressInterceptor != null) {
            client.getHttpClient().networkInterceptors().remove(progressInterceptor);
            progressInterceptor = null;
        }
        // With no listener, the earlier interceptor is still removed above and none replaces it.
        if(progressListener != null) {
            // wraps the response body so download progress is reported
            progressInterceptor = new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), progressListener)).build();
                }
            };
            client.getHttpClient().networkInterceptors().add(progressInterceptor);
        }


        // No auth scheme is named, so authentication depends on the "token" header alone.
        String[] localVarAuthNames = new String[]{};
        return client.invokeAPI(path, "POST", queryParams, collectionQueryParams, postBody, headerParams, formParams, localVarAuthNames, callback);
    }

    /**
     * Checks token, mid1, mid2, mid3 and reqdata in that order and throws on the first null one;
     * sv, clientHost and os stay optional.
     */
    private Call validateUploadArgs(String token, String mid1, String mid2, String mid3, ReqData reqdata, String sv, String clientHost, String os, final ProgressResponseBody.ProgressListener progressListener, final ApiCallbacks.ApiCallback callback) throws ApiException {
        // verify the required parameter 'token' is set
        if (token == null) {
            throw new ApiException("Missing the required parameter 'token' when calling uploadReqData(Async)");
        }
        // verify the required parameter 'mid1' is set
        if (mid1 == null) {
            throw new ApiException("Missing the required parameter 'mid1' when calling uploadReqData(Async)");
        }
        // verify the required parameter 'mid2' is set
        if (mid2 == null) {
            throw new ApiException("Missing the required parameter 'mid2' when calling uploadReqData(Async)");
        }
        // verify the required parameter 'mid3' is set
        if (mid3 == null) {
            throw new ApiException("Missing the required parameter 'mid3' when calling uploadReqData(Async)");
        }

        // verify the required parameter 'reqdata' is set
        if (reqdata == null) {
            throw new ApiException("Missing the required parameter 'reqdata' when calling uploadReqData(Async)");
        }


        return buildUploadCall(token, mid1, mid2, mid3, reqdata, sv, clientHost, os, progressListener, callback);

    }

    public void uploadReqData(String token, String mid1, String mid2, String mid3, ReqData reqData, String sv, String clientHost, String os) throws ApiException {
        // Discards the ApiResponse, so callers learn of failure only through ApiException.
        uploadReqDataAsync(token, mid1, mid2, mid3, reqData, sv, clientHost, os);
    }

    public ApiResponse<Void> uploadReqDataAsync(String token, String mid1, String mid2, String mid3, final ReqData reqData, String sv, String clientHost, String os) throws ApiException {
        // Passes a null listener and callback, which also clears any progress interceptor left by
        // an earlier build.
        Call call = validateUploadArgs(token, mid1, mid2, mid3, reqData, sv, clientHost, os, null, null);
        return client.execute(call);
    }


}
