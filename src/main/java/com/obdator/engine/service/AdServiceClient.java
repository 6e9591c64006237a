/*
 * Builds and holds one shared set of five generated HTTP API clients, one per backend service, and
 * offers one call per service. getInstance lazily builds them against fixed hosts, each first
 * passed through relocate, which can move every host under a single base; initialize swaps in
 * caller-given locations and config instead. Every call reads the token and identity fields from
 * the given AuthManager at call time and passes them as separate arguments, except fetchReports,
 * which sends them as one Base64 string. No call refreshes the token, so whatever token the
 * AuthManager holds at that moment is sent.
 */
package com.obdator.engine.service;

import com.obdator.api.adhash.client.AdHashApi;
import com.obdator.model.HashSetInfo;
import com.obdator.model.Request;
import com.obdator.api.adhash.model.Response;
import com.obdator.api.ReqUploader;
import com.obdator.model2.ReqData;
import com.obdator.api2.PushTokenApi;
import com.obdator.api.device.model.PushToken;
import com.obdator.api.mobiledef.client.MobileDefApi;
import com.obdator.api.model.MobileDefinition;
import com.obdator.api.client.ReqsApi;
import com.obdator.api.dto.ReqsRequest;
import com.obdator.api.dto.ReqsResponse;
import com.obdator.engine.auth.AuthManager;
import com.obdator.cloud.req.client.ApiException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AdServiceClient {
    /**
     * Null until getInstance or initialize runs; setServiceBase clears it so the next getInstance
     * builds it again.
     */
    private static AdServiceClient instance;

    private AdHashApi adHashClient;
    private ReqUploader adSubmitClient;
    private MobileDefApi mobileDefClient;
    private ReqsApi requestClient;
    private PushTokenApi deviceClient;

    /**
     * When set, every service URL becomes this base plus the service's host and path, so a run can
     * point them all at a stand-in; null keeps the hosts.
     */
    private static String serviceBase = null;

    /**
     * Leaves every client null. Used only as the enclosing instance for ServiceLocations.
     */
    private AdServiceClient()
    {
        //Empty constructor
    }

    /**
     * Each client gets the same setup: its base path from the matching location, then the user
     * agent and connect, read and write timeouts from config, all in milliseconds.
     */
    private AdServiceClient(ServiceLocations locations, ClientConfig config) {
        adHashClient = new AdHashApi();
        adHashClient.getApiClient().setBasePath(locations.getAdHashUrl().toString());
        adHashClient.getApiClient().setUserAgent(config.getUserAgent());
        adHashClient.getApiClient().getHttpClient().setConnectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS);
        adHashClient.getApiClient().getHttpClient().setReadTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
        adHashClient.getApiClient().getHttpClient().setWriteTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS);

        adSubmitClient = new ReqUploader();
        adSubmitClient.getClient().setBasePath(locations.getAdSubmitUrl().toString());
        adSubmitClient.getClient().setUserAgent(config.getUserAgent());
        adSubmitClient.getClient().getHttpClient().setConnectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS);
        adSubmitClient.getClient().getHttpClient().setReadTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
        adSubmitClient.getClient().getHttpClient().setWriteTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS);

        mobileDefClient = new MobileDefApi();
        mobileDefClient.getApiClient().setBasePath(locations.getMobileDefUrl().toString());
        mobileDefClient.getApiClient().setUserAgent(config.getUserAgent());
        mobileDefClient.getApiClient().getHttpClient().setConnectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS);
        mobileDefClient.getApiClient().getHttpClient().setReadTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
        mobileDefClient.getApiClient().getHttpClient().setWriteTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS);

        requestClient = new ReqsApi();
        requestClient.getApiClient().setBasePath(locations.getRequestUrl().toString());
        requestClient.getApiClient().setUserAgent(config.getUserAgent());
        requestClient.getApiClient().getHttpClient().setConnectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS);
        requestClient.getApiClient().getHttpClient().setReadTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
        requestClient.getApiClient().getHttpClient().setWriteTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS);

        deviceClient = new PushTokenApi();
        deviceClient.getApiClient().setBasePath(locations.getDeviceUrl().toString());
        deviceClient.getApiClient().setUserAgent(config.getUserAgent());
        deviceClient.getApiClient().getHttpClient().setConnectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS);
        deviceClient.getApiClient().getHttpClient().setReadTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
        deviceClient.getApiClient().getHttpClient().setWriteTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * The first call, or the first after setServiceBase, builds the client with the built-in hosts
     * and a default ClientConfig; later calls return the same object, including one set by
     * initialize.
     */
    public static AdServiceClient getInstance()
    {
        if (instance == null)
        {
            try
            {
                // The five URLs go, in order, to the hash lookup, submission, definitions, request
                // and device services.
                instance = new AdServiceClient(
                        createServiceLocations(
                                new URL("https://adhashout.service.example/v1"),
                                new URL("https://adsubmit.service.example/v1"),
                                new URL("https://mobiledefservice.service.example/v1"),
                                new URL("https://reqs.service.example/v1"),
                                new URL("https://device.service.example/v1")),
                        new ClientConfig());
            }
            catch (MalformedURLException e)
            {
                // A malformed URL, built-in or made from the service base, leaves no instance set.
                throw new IllegalStateException("service URL is malformed", e);
            }
        }

        return instance;
    }

    /**
     * Runs every URL through relocate before storing it, so locations made here follow the current
     * service base, while ones built directly with new ServiceLocations do not.
     */
    public static ServiceLocations createServiceLocations(URL adHashUrl, URL adSubmitUrl, URL mobileDefUrl, URL requestUrl, URL deviceUrl) throws MalformedURLException
    {
        // ServiceLocations is an inner class, so a throwaway outer instance, with all clients
        // null, is needed to construct it.
        return (new AdServiceClient()).new ServiceLocations(relocate(adHashUrl), relocate(adSubmitUrl), relocate(mobileDefUrl), relocate(requestUrl), relocate(deviceUrl));
    }

    /**
     * Clearing instance makes the next getInstance rebuild from the built-in hosts under the new
     * base; a client set earlier by initialize is dropped and not rebuilt from its locations.
     * Passing null restores the plain hosts.
     */
    public static void setServiceBase(String base)
    {
        serviceBase = base;
        instance = null;
    }

    private static URL relocate(URL url) throws MalformedURLException
    {
        // Keeps only host and path: with base B and a URL whose host is h and path /v1, the result
        // is B/h/v1, and the original scheme, port and query are dropped. A base without a known
        // protocol makes new URL throw MalformedURLException.
        return serviceBase == null ? url : new URL(serviceBase + "/" + url.getHost() + url.getPath());
    }

    /**
     * Replaces any existing client at once; both arguments are checked for null before anything is
     * built.
     */
    public static void initialize(ServiceLocations locations, ClientConfig clientConfig)
    {
        if (locations == null)
        {
            throw new IllegalArgumentException("servicelocations cannot be null");
        }

        if (clientConfig == null)
        {
            throw new IllegalArgumentException("clientConfig cannot be null");
        }

        instance = new AdServiceClient(locations, clientConfig);
    }

    /**
     * Registers a push token with the device service: the body carries the token string and mid1,
     * and the other arguments carry the current auth token and identity fields.
     */
    public void sendSubmission(AuthManager authManager, String pushToken) throws ApiException
    {
        PushToken token = new PushToken();
        token.setToken(pushToken);
        token.setMid1(authManager.getMid1());
        deviceClient.pushTokenPut(authManager.getToken(),
                                   authManager.getMid1(),
                                   authManager.getMid2(),
                                   authManager.getMid3(),
                                   token,
                                   authManager.getClientHost(),
                                   authManager.getSv(),
                                   authManager.getOs());
    }

    /**
     * Wraps the hash sets in one Request and posts them; the list is passed as is, with no check
     * for null or empty.
     */
    public Response lookupHashes(AuthManager authManager, List<HashSetInfo> hashSetInfos) throws ApiException
    {
        Request request = new Request();
        request.setHashSets(hashSetInfos);

        return adHashClient.postHashes(authManager.getToken(),
                                        authManager.getMid1(),
                                        authManager.getMid2(),
                                        authManager.getMid3(),
                                        request,
                                        authManager.getClientHost(),
                                        authManager.getSv(),
                                        authManager.getOs());
    }

    public List<MobileDefinition> fetchReports(AuthManager authManager, List<Integer> hashIndices) throws ApiException
    {
        // Unlike the other calls, identity and token travel as the single Base64 string from
        // buildEncodedRequest, and the first two arguments are null.
        return mobileDefClient.getDefinitions(null, null, authManager.buildEncodedRequest(), hashIndices);
    }
    
    /**
     * Sends the given strings as the request's hashes field, unchanged.
     */
    public ReqsResponse checkUrls(AuthManager authManager, List<String> urls) throws ApiException
    {
        ReqsRequest urlRequest = new ReqsRequest();
        urlRequest.setHashes(urls);
        return requestClient.reqsPost(authManager.getToken(), 
        							   authManager.getMid1(), 
        							   authManager.getMid2(), 
        							   authManager.getMid3(), 
        							   urlRequest,
        							   authManager.getClientHost(),
        							   authManager.getSv(),
        							   authManager.getOs());
    }
    
    /**
     * Uploads the given data through the submit client with the same credential arguments as the
     * other calls.
     */
    public void sendReport(AuthManager authManager, ReqData reqData) throws ApiException
    {
    	adSubmitClient.uploadReqData(authManager.getToken(),
    								    authManager.getMid1(),
    								    authManager.getMid2(),
    								    authManager.getMid3(),
    								    reqData,
    								    authManager.getClientHost(),
    								    authManager.getSv(),
    								    authManager.getOs());
    }

    /**
     * Holds the five service URLs exactly as given; it does no relocation itself.
     */
    public class ServiceLocations {
        private URL adHashUrl, adSubmitUrl, mobileDefUrl, requestUrl, deviceUrl;

        public ServiceLocations(URL adHashUrl, URL adSubmitUrl, URL mobileDefUrl, URL requestUrl, URL deviceUrl) {
            this.adHashUrl = adHashUrl;
            this.adSubmitUrl = adSubmitUrl;
            this.mobileDefUrl = mobileDefUrl;
            this.requestUrl = requestUrl;
            this.deviceUrl = deviceUrl;
        }

        public URL getAdHashUrl()
        {
            return adHashUrl;
        }

        public URL getAdSubmitUrl()
        {
            return adSubmitUrl;
        }

        public URL getMobileDefUrl()
        {
            return mobileDefUrl;
        }

        public URL getRequestUrl()
        {
            return requestUrl;
        }

        public URL getDeviceUrl()
        {
            return deviceUrl;
        }
    }
}
