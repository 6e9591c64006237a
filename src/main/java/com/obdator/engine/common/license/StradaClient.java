package com.obdator.engine.common.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdator.engine.cloud.CloudConnection;
import com.obdator.engine.cloud.CloudConnection.HttpResponse;
import com.obdator.engine.common.CloudObjects.LookupResponse;
import com.obdator.engine.common.CloudObjects.ScannableApp;
import com.obdator.engine.common.CloudObjects.UrlLookupResponse;
import com.obdator.engine.common.Log2;
import com.obdator.engine.common.license.StradaModels.ClientInfo;
import com.obdator.engine.common.license.StradaModels.LicenseResult;
import com.obdator.engine.common.license.StradaModels.LicenseStatus;
import com.obdator.engine.common.license.StradaModels.ResultStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;

// Client logic to access strada functions
class StradaClient {

    // Singleton instance
    private static StradaClient instance = null;
    /**
     * Last keycode, language, country and partnerId combination; a different one discards the
     * cached instance.
     */
    private static String lastParamsKey = null;
    private static String callerType = null;


    private static final Gson gson = new Gson();

    // host config
    private static String scheme = "https://";
    private static String port = ":443";
    private static String host = null;

    // initialized at construction
    private List<String>           hosts       = null;
    /**
     * Epoch milliseconds of the last round in which every host failed with a network error; 0
     * means no back-off.
     */
    private long                   congestionTime = 0;
    private String                 apiKey      = null;
    private ClientInfo             authRequest = null;
    
    /**
     * First value of each response header, kept until drainResponseHeaders; guarded by lock.
     */
    private final Map<String, String>   responseHeaders = new HashMap<String, String>();
    private final Object lock = new Object();

    /**
     * Get (or create) a StradaClient object based on the current configuration.
     *
     * @param context Android context object
     * @param keycode Client key code
     * @param deviceId Device identifier
     * @param partnerId Partner identifier
     * @param keepCongestion true = retain current congestion status
     * @param englishOnly obscure language and country detection
     * @return A StradaClient object
     * @throws MissingKeyException if the keycode is missing
     * @throws NoConnectionException if there is no network connection
     */
    public static StradaClient getInstance(Context context, String keycode, String deviceId,
                                           String partnerId, boolean keepCongestion, boolean englishOnly) 
                                           throws MissingKeyException, NoConnectionException {
        return getInstance(context, keycode, deviceId, partnerId, keepCongestion, englishOnly, null);
    }


    /**
     * Get (or create) a StradaClient object based on the current configuration.
     *
     * @param context Android context object
     * @param keycode Client key code
     * @param deviceId Device identifier
     * @param partnerId Partner identifier
     * @param keepCongestion true = retain current congestion status
     * @param englishOnly obscure language and country detection
     * @param callerType client type
     * @return A StradaClient object
     * @throws MissingKeyException if the keycode is missing
     * @throws NoConnectionException if there is no network connection
     */
    public static StradaClient getInstance(Context context, String keycode, String deviceId,
                                           String partnerId, boolean keepCongestion, boolean englishOnly, String callerType) 
                                           throws MissingKeyException, NoConnectionException{

        // Connectivity is checked before the keycode, so an offline device clears the cached
        // client's back-off and fails before any keycode check.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = null;
        if(cm!=null){
            ni = cm.getActiveNetworkInfo();
        }
           
        if (ni == null || !ni.isConnected()) {
            if (instance != null) {
                instance.resetCongestion();
            }
            throw new NoConnectionException("No connection to Internet");
        }
        
        // Remove any dashes in the keycode
        if(keycode != null) {
            // Dashes are stripped before the empty check, so a keycode made only of dashes counts
            // as missing.
            keycode = keycode.replace("-", "");
        }
        
        // We have to have a keycode
        if (keycode == null || keycode.length() < 1) {
            throw new MissingKeyException("Communications aborted due to missing keycode");
        }

        // Fixed values when englishOnly is set; country also stays USA if the locale lookup below
        // fails.
        String language = "en";
        String country = "USA";

        if (!englishOnly) {
            language = Locale.getDefault().getLanguage();
            try {
                // getISO3Country throws MissingResourceException when the locale has no
                // three-letter code; country then stays USA while language still comes from the
                // locale.
                country = Locale.getDefault().getISO3Country();
            } catch(MissingResourceException mrex) {}
        }

        // Example: keycode ABC, en, USA and a null partnerId give ABCenUSAnull. Device id and
        // callerType are not part of this key.
        String paramsKey = keycode + language + country + partnerId;

        if (!paramsKey.equals(lastParamsKey)) {
            lastParamsKey = paramsKey;
            instance = null;
            Log2.logWarning("Reset m_strada to null after a parameter replacement");
        }

        // Any non-empty callerType discards the cached client, even an unchanged one. A null after
        // a non-null does too. An empty string leaves both untouched.
        if (callerType != null && callerType.length() > 0) {
            StradaClient.callerType = callerType;
            instance = null;
            Log2.logWarning("Reset m_strada to null after callertType change");
        } else if (callerType == null && StradaClient.callerType != null) {
            StradaClient.callerType = null;
            instance = null;
            Log2.logWarning("Reset m_strada to null after callertType changed to null");
        }

        if (instance == null) {
            // initialize authRequest
            String apkVersion = "3.0.0.0";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                apkVersion = packageInfo.versionName;
            } catch (NameNotFoundException e) {
                Log2.logWarning("Could not retrieve package version", e);
            }
            // versions below 3, or versions that cannot be parsed, are reported as 3.0.0.0
            try {
                String[] apkVersionSplit = apkVersion.split( "\\." );
                if(Integer.parseInt(apkVersionSplit[0]) < 3) {
                    apkVersion = "3.0.0.0";
                }
            } catch(Exception e) {
                apkVersion = "3.0.0.0";
            }


            String osVersion = Build.VERSION.SDK_INT + "";
            ClientInfo authRequest = new ClientInfo(deviceId, partnerId, country, apkVersion, osVersion, language, keycode, callerType);
            instance = new StradaClient(buildHosts(), "YOUR_API_KEY", authRequest);
        }
        // Unless keepCongestion is set, even a reused client starts without back-off.
        if(instance != null && !keepCongestion) {
                instance.resetCongestion();
        }
        return instance;
    }

    // Centralize host initialization
    private static List<String> buildHosts() {
        List<String> hosts = new ArrayList<String>();
        if(host==null) {
            hosts.add("https://service-a.example"+ port +"/StradaSvc/");
            hosts.add("https://service-b.example"+ port +"/StradaSvc/");
        } else {
            hosts.add(scheme+host+port+"/StradaSvc/");
        }
        return hosts;
    }	

    /**
     * Concatenated host URLs; setHost compares this before and after to tell whether the host list
     * changed.
     */
    private static String hostsSignature() {
        StringBuilder builder = new StringBuilder();
        for (String s : buildHosts()) {
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Return the base URL used for Strada requests, if one has been specified
     * via setHost.
     *
     * @return base URL used for Strada requests
     */
    public static String getBaseUrl() {
        return host == null ? null : scheme + host + port;
    }

    public static void setHost(String newHost) {
        String signature = hostsSignature();

        // reset scheme and port
        scheme = "https://";
        port = ":443";

        if(TextUtils.isEmpty(newHost)) {
            host = null;
        } else {
            if (newHost.startsWith("http://")) {
                scheme = "http://";
                port = ":80";
            }else if (newHost.startsWith("https://")) {
                scheme = "https://";
                port = ":443";
            }
            // Any other scheme prefix is stripped too but keeps the https defaults.
            int offset = newHost.indexOf("://");
            if (offset >= 0) {
                newHost = newHost.substring(offset+3);
            }

            offset = newHost.indexOf(":");
            if (offset < 0) {
                host = newHost;
            } else {
                host = newHost.substring(0, offset);
                // The port keeps its leading colon so it can be appended directly to the host.
                port = newHost.substring(offset);
            }
        }
        // The cached client is dropped only when the resulting URLs differ, so setting the same
        // host again keeps it.
        if (!signature.equals(hostsSignature())) {
            instance = null;
        }
    }

    // --- object construction ---

    /**
     * Constructor; spawn a new client object
     * @param hosts service base URLs
     * @param apiKey API key sent with each request
     * @param authRequest client information sent with each request
     */
    public StradaClient(List<String> hosts, String apiKey, ClientInfo authRequest) {
        super();
        this.hosts       = hosts;
        this.apiKey      = apiKey;
        this.authRequest = authRequest;
        
        // randomize the order of the hosts list
        shuffleHosts();    			
    }

    // randomize the service domain list
    private void shuffleHosts() {
        // seed from the current time
        Random random = new Random(System.nanoTime());
        // Shuffles the list in place; sendWithRetries tries hosts in this order, spreading load
        // across them.
        Collections.shuffle(hosts, random);
    }

    // --- API ---

    /**
     * Request the license status.  If both the username and password are
     * non-null, they are sent along with the request.
     * 
     * @param username The serial number of the purchase to apply.
     * @param password The PIN of the purchase to apply.
     * @return the license result
     * @throws StradaParseException
     * @throws AuthException
     * @throws CongestionException
     */
    public LicenseResult checkLicense(String username, String password) throws AuthException, CongestionException, StradaParseException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authRequest", authRequest);
        // Credentials are sent only as a pair; one of them alone is ignored.
        if (username != null && password != null) {
            params.put("username", username);
            params.put("password", password);
        }
        return post("CheckLicense?apiKey=" + apiKey, gson.toJson(params), false, LicenseResult.class);
    }

    /**
     * Send an information-gathering request to determine threats for given MD5 hashes.
     * 
     * @param md5s MD5 hashes to look up
     * @param onlyDetections If true, return only detections
     * @param scanType Scan type
     * @return package(s) and threat info
     * @throws StradaParseException
     * @throws AuthException
     * @throws CongestionException
     */
    public LookupResponse lookupApps(String[] md5s, boolean onlyDetections, String scanType) throws AuthException, CongestionException, StradaParseException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authRequest", authRequest);
        params.put("md5s", md5s);
        params.put("onlyDetections", onlyDetections);
        params.put("scanType", scanType);
        return post("2.0/LookupApps?apiKey=" + apiKey, gson.toJson(params), false, LookupResponse.class);
    }

    /**
     * Send apps for scanning.
     * 
     * @param apps Array of packages to scan
     * @param onlyDetections If true, return only detections
     * @return package(s) and threat info
     * @throws StradaParseException
     * @throws AuthException
     * @throws CongestionException
     */
    public LookupResponse scanApps(ScannableApp[] apps, boolean onlyDetections) throws AuthException, CongestionException, StradaParseException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authRequest", authRequest);
        params.put("apps", apps);
        params.put("onlyDetections", onlyDetections);
        return post("2.0/ScanApps?apiKey=" + apiKey, gson.toJson(params), false, LookupResponse.class);
    }

    /**
     * Request threat information for a URL.
     * 
     * @param url URL to check
     * @return URL lookup response
     * @throws StradaParseException
     * @throws AuthException
     * @throws CongestionException
     */
    public UrlLookupResponse lookupUrl(String url) throws AuthException, CongestionException, StradaParseException{
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authRequest", authRequest);
        params.put("url", url);
        return post("2.0/LookupUrl?apiKey=" + apiKey, gson.toJson(params), false, UrlLookupResponse.class);
    }

    /**
     * Report a URL whose verdict the user disputes, with that verdict; domainOnly reports its whole
     * domain.
     */
    public ResultStatus reportUrl(String url, String status, boolean domainOnly) throws AuthException, CongestionException, StradaParseException{
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authRequest", authRequest);
        params.put("url", url);
        params.put("status", status);
        params.put("domainOnly", domainOnly);
        return post("2.0/ReportUrl?apiKey=" + apiKey, gson.toJson(params), false, ResultStatus.class);
    }

    public ResultStatus sendDeviceInfo(String deviceInfo) throws AuthException, CongestionException, StradaParseException{
        // deviceInfo is sent as the raw body, so it carries no authRequest unless the caller put
        // one in.
        return post("2.0/SendDeviceInfo?apiKey=" + apiKey, deviceInfo, false, ResultStatus.class);
    }

    // --- helpers ---

    private <T> T post(String endpoint, String data, boolean addLicRequest, Class<T> clazz) 
                                           throws AuthException, CongestionException, StradaParseException {
        // Sends one request and maps the body to clazz; a null body yields null.
        String header = encodeAuthHeader(addLicRequest);
        String response = sendWithRetries(endpoint, data, header);
        return parseJson(response, clazz);
    }

    private String encodeAuthHeader(boolean addLicRequest) {
        // Every caller in this class passes false, so no WRSAM-LIC-REQ header is sent.
        if(addLicRequest) {
            // NO_WRAP keeps the Base64 value on one line, since a header value cannot contain line
            // breaks.
            return Base64.encodeToString(gson.toJson(this.authRequest).getBytes(), Base64.NO_WRAP);
        }
        return null;
    }

    private <T> T parseJson(String json, Class<T> clazz) throws StradaParseException{
        try{
            // A null body returns null instead of throwing; callers must handle it.
            if (json != null) {
                return gson.fromJson(json, clazz);
            }			
        }catch(JsonSyntaxException e){
            throw new StradaParseException(e);
        }
        return null;

    }

    private String sendWithRetries(String endpoint, String data, String authHeader) 
                                           throws AuthException, CongestionException, StradaParseException {
        // Fails fast during the back-off window without touching the network.
        checkCongestion();
        StringBuilder sb = new StringBuilder();
        // Hosts are tried in shuffled order; only a network error moves on to the next one.
        for (String host : hosts) {
            try {
                String url = host + endpoint;
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                if (authHeader != null) {
                    headers.put("WRSAM-LIC-REQ", authHeader);
                }
                CloudConnection server = new CloudConnection();
                HttpResponse response = server.post(url, headers, data);
                return handleResponse(response);
            } catch (CloudConnection.CloudNetworkException  ex) {
                sb.append(ex.getLocalizedMessage()).append("; ");
            } catch (CloudConnection.CloudForbiddenException |
                     CloudConnection.CloudNotFoundException ex) {
                // Forbidden or not found is final and is not retried on the remaining hosts.
                throw new AuthException(ex);
            } catch (Exception ex) {
                // Any other failure stops the loop and is wrapped as StradaParseException.
                throw new StradaParseException(ex);
            }
        }
        // Back-off starts only when every host failed with a network error; their messages are
        // joined with semicolons.
        if (sb.length() > 0) {
            congestionTime = new Date().getTime();
            throw new CongestionException(sb.toString());
        }
        // Reached only with an empty hosts list; no back-off is recorded.
        throw new CongestionException("Retries failed for unknown reason");
    }

    private void checkCongestion() throws CongestionException {
        long time = new Date().getTime();
        // Back-off lasts 900000 ms, 15 minutes. Example: 600000 ms after the failure the message
        // asks to wait 300000.
        if(congestionTime + 900000 - time > 0) {
            throw new CongestionException("Network congestion; wait " + ((congestionTime + 900000 - time)) + " milliseconds");
        }
    }

    /**
     * Clears the back-off so the next request goes straight to the network.
     */
    protected void resetCongestion() {
        congestionTime = 0;
    }
    private String handleResponse(HttpResponse httpResponse) throws AuthException {
        Map<String, List<String>> map = httpResponse.getHeaders();
        // WRSAM-LIC-RESP, when present, is Base64-encoded JSON whose code must be 0 or below.
        List<String> values = map.get("WRSAM-LIC-RESP");
        if (values != null&& !values.isEmpty()) {
            String licRespStr = values.get(0);
            try {
                byte[] licRespData = Base64.decode(licRespStr, 0);
                licRespStr = new String(licRespData);
                LicenseStatus status = gson.fromJson(licRespStr, LicenseStatus.class);
                if(status.code>0){
                    throw new AuthException("Strada auth failure: license status code=" + status.code);
                }
            } catch (Exception e) {
                throw new AuthException("Strada auth failure: invalid license header=" + licRespStr);
            } 
        }
        // Only the first value of each header is kept; later responses overwrite same-named keys
        // until drained.
        synchronized(lock) {
            for(String key : map.keySet()) {
                if (key != null && map.get(key) != null && map.get(key).size() > 0) {
                    responseHeaders.put(key, map.get(key).get(0));
                }
            }
        }
        
        return httpResponse.getBodyText();

    }

    /**
     * Return the response headers collected since the last call and clear them.
     *
     * @return A mapping of response headers.
     */
    public Map<String, String> drainResponseHeaders() {
        // Copy and clear happen under one lock, so a header stored concurrently is neither lost
        // nor returned twice.
        synchronized(lock) {
            Map<String, String> map = new HashMap<String, String>();
            map.putAll(responseHeaders);
            responseHeaders.clear();
            return map;
        }
    }

    // Exceptions for all the stuff that could go wrong

    static class AuthException extends Exception {
        public AuthException(String s) {
            super(s);
        }

        private AuthException(Throwable e) {
            super(e);
        }
    }

    static class CongestionException extends Exception {
        public CongestionException(String s) {
            super(s);
        }
    }

    static class NoConnectionException extends Exception {
        public NoConnectionException(String s) {
            super(s);
        }
    }

    static class MissingKeyException extends Exception {
        public MissingKeyException(String s) {
            super(s);
        }
    }

    static class StradaParseException extends Exception {
        public StradaParseException(Throwable t) {
            super(t);
        }
    }

}
