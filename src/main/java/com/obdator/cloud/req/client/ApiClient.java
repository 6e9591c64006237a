package com.obdator.cloud.req.client;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;

/**
 * Sends JSON requests to one service (base path) over OkHttp and reads JSON replies with Gson.
 * Shared by the REST clients of the determination, definition, request, submit and device
 * services.
 */
public class ApiClient {
    private String basePath = "";
    private String userAgent = null;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Null gives "", a collection its items joined by commas.
     */
    public String parameterToString(Object param) {
        if (param == null) {
            return "";
        } else if (param instanceof Collection) {
            StringBuilder b = new StringBuilder();
            for (Object o : (Collection<?>) param) {
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(String.valueOf(o));
            }
            return b.toString();
        }
        return String.valueOf(param);
    }

    /**
     * JSON when offered, else all types joined; null when none are given.
     */
    public String selectHeaderAccept(String[] accepts) {
        if (accepts.length == 0) {
            return null;
        }
        for (String accept : accepts) {
            if (accept.toLowerCase().startsWith("application/json")) {
                return accept;
            }
        }
        return String.join(",", accepts);
    }

    /**
     * JSON when offered or when none are given, else the first type.
     */
    public String selectHeaderContentType(String[] contentTypes) {
        if (contentTypes.length == 0) {
            return "application/json";
        }
        for (String contentType : contentTypes) {
            if (contentType.toLowerCase().startsWith("application/json")) {
                return contentType;
            }
        }
        return contentTypes[0];
    }

    /**
     * The headers every service call carries: the token and machine ids, the client values and
     * JSON in both directions. Null values are left out.
     */
    public Map<String, String> buildHeaders(Map<String, String> headers, String token, String mid1, String mid2, String mid3, String sv, String clientHost, String os) {
        putHeader(headers, "token", token);
        putHeader(headers, "sv", sv);
        putHeader(headers, "mid1", mid1);
        putHeader(headers, "mid2", mid2);
        putHeader(headers, "mid3", mid3);
        putHeader(headers, "client_host", clientHost);
        putHeader(headers, "os", os);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private void putHeader(Map<String, String> headers, String name, String value) {
        if (value != null) {
            headers.put(name, parameterToString(value));
        }
    }

    /**
     * Builds the call: the body is sent as JSON, and a callback hears when it has been written.
     * Form parameters and auth names are not used by these services.
     */
    public Call invokeAPI(String path, String method, List<ApiParam> queryParams, List<ApiParam> collectionQueryParams, Object body, Map<String, String> headerParams, Map<String, Object> formParams, String[] authNames, final ApiCallbacks.ApiCallback callback) throws ApiException {
        StringBuilder url = new StringBuilder(basePath).append(path);
        List<ApiParam> params = new ArrayList<ApiParam>(queryParams);
        params.addAll(collectionQueryParams);
        try {
            for (int i = 0; i < params.size(); i++) {
                url.append(i == 0 ? "?" : "&").append(URLEncoder.encode(params.get(i).getName(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }

        Request.Builder builder = new Request.Builder().url(url.toString());
        for (Map.Entry<String, String> header : headerParams.entrySet()) {
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }

        RequestBody reqBody = null;
        if (body != null) {
            String contentType = headerParams.get("Content-Type");
            final RequestBody json = RequestBody.create(MediaType.parse(contentType != null ? contentType : "application/json"), gson.toJson(body));
            reqBody = callback == null ? json : new RequestBody() {
                @Override
                public MediaType contentType() {
                    return json.contentType();
                }

                @Override
                public long contentLength() throws IOException {
                    return json.contentLength();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    json.writeTo(sink);
                    callback.onUploadProgress(contentLength(), contentLength(), true);
                }
            };
        } else if (!method.equals("GET") && !method.equals("HEAD")) {
            reqBody = RequestBody.create(MediaType.parse("application/json"), "");
        }
        return httpClient.newCall(builder.method(method, reqBody).build());
    }

    public <T> ApiResponse<T> execute(Call call) throws ApiException {
        return execute(call, null);
    }

    /**
     * Runs the call. A success status gives the body parsed as returnType (null for no type); any
     * other status throws with the code and body.
     */
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        try {
            Response response = call.execute();
            String body = response.body() != null ? response.body().string() : null;
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message(), body);
            }
            T data = (returnType == null || body == null || body.length() == 0) ? null : gson.<T>fromJson(body, returnType);
            return new ApiResponse<T>(data);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
