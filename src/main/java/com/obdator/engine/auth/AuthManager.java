/*
 * Holds one shared set of client identity fields and an auth token, and fetches that token from an
 * HTTP auth endpoint. Callers fill the identity through the setters, then call refreshToken, which
 * posts a Base64-encoded JSON body only when no token is held or its time is up. On a zero ERROR
 * code, the decoded JSON reply supplies the token, license type, expiry date and lifetime, which
 * are stored. Other code reads these through the getters, or as one Base64 string from
 * buildEncodedRequest.
 */
package com.obdator.engine.auth;

import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {

    /**
     * Only trans starts set, to AUTH, and it goes into every auth body; the other identity strings
     * stay null until their setters run.
     */
    private String clientHost, mid1, mid2, mid3, sv, trans = "AUTH";
    private long tokenExpiry;
    private ClientInfo clientInfo;
    private AuthToken authToken;
    private OkHttpClient httpClient;
    private String authUrl = "https://auth.service.example/SkyNet/auth";

    private MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Reads the reply's EXPIRYDATE; text not in this pattern throws ParseException, which
     * parseAuthResponse logs.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * The constructor is private, so this is the only instance, and every getInstance() call in
     * the accessors reaches this object.
     */
    private final static AuthManager instance = new AuthManager();

    public static AuthManager getInstance()
    {
        return instance;
    }

    /**
     * The new token has no value and expiryTime 0, so the first refreshToken always sends a
     * request.
     */
    private AuthManager()
    {
    	clientInfo = new ClientInfo();
    	authToken = new AuthToken();
    	httpClient = new OkHttpClient();
    	tokenExpiry = System.currentTimeMillis();
    }

    //<editor-fold desc="Getters/Setters">

    public String getClientHost() {
        return getInstance().clientHost;
    }

    public void setClientHost(String clientHost) {
        getInstance().clientHost = clientHost;
    }
   
    public String getMid1() {
		return getInstance().mid1;
	}
    
    public void setMid1(String mid1) {
    	getInstance().mid1 = mid1;
	}
    
    public String getMid2() {
		return getInstance().mid2;
	}
    
    public void setMid2(String mid2) {
    	getInstance().mid2 = mid2;
	}
    
    public String getMid3() {
		return getInstance().mid3;
	}
    
    public void setMid3(String mid3) {
    	getInstance().mid3 = mid3;
	}
    
    public String getSv() {
		return getInstance().sv;
	}
    
    public void setSv(String sv) {
    	getInstance().sv = sv;
	}
    
    public String getOs() {
		return getInstance().clientInfo.os;
	}
    
    public void setOs(String os) {
    	getInstance().clientInfo.os = os;
	}

    public String getClientVersion() {
        return getInstance().clientInfo.clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        getInstance().clientInfo.clientVersion = clientVersion;
    }

    public String getKeycode() {
        return getInstance().clientInfo.keycode;
    }

    public void setKeycode(String keycode) {
        getInstance().clientInfo.keycode = keycode;
    }

    public String getToken() {
        return getInstance().authToken.token;
    }

    public void setToken(String token) {
    	getInstance().authToken.token = token;
    }

    public void setLicenseType(String licenseType) {
    	getInstance().authToken.licenseType = licenseType;
    }

    // The auth endpoint; a run points it at a stand-in.
    public void setAuthUrl(String authUrl) {
    	getInstance().authUrl = authUrl;
    }

    /**
     * Packs identity fields, the current token and OS into a SkyRequest and returns its JSON as
     * Base64, without refreshing the token first.
     */
    public String buildEncodedRequest()
	{
		SkyRequest request = new SkyRequest(getInstance().getClientHost(),
				getInstance().getMid1(),
				getInstance().getMid2(),
				getInstance().getMid3(),
				getInstance().getSv(),
				getInstance().getToken(),
				getInstance().getOs());
		return base64Encode(request.toJson());
	}
	
	private String base64Encode(String json)
	{
		return new String(Base64.encode(json.getBytes(), Base64.NO_WRAP));
	}

    public void setExpiryDate(Date expiryDate) {
    	getInstance().authToken.expiryDate = expiryDate;
    }

    public void setTokenExpiry(long tokenExpiry) {
    	getInstance().authToken.expiryTime = tokenExpiry;
    }
	
    //</editor-fold>

	//Auth/SkyNet methods
	public void refreshToken()
	{//If the token hasn't been generated or if it has expired get a new one
		// Sends only when no token is held or its expiry time, in epoch milliseconds, is now or
		// past. The request blocks the calling thread, and an IO failure or error status leaves
		// the stored token as it was.
		if(getInstance().authToken == null || getInstance().authToken.token == null || (getInstance().authToken.expiryTime <= System.currentTimeMillis()))
		{
			getInstance().sendAuthRequest(getInstance().buildAuthHttpRequest());
		}
	}
	
	private Request buildAuthHttpRequest() {
		// Generate the json payload, then base64encode it
		String reqBody = base64Encode(buildAuthBody());
		RequestBody body = RequestBody.create(mediaType, reqBody);
		
		return new Request.Builder()
			.header("content-type", "application/json")
			.header("cache-control", "no-cache")
			.url(authUrl)
			.post(body)
			.build();
	}

	/**
	 * Reads the body first so it can be logged; a non-successful reply is only logged, and every
	 * other reply goes to parseAuthResponse.
	 */
	private void sendAuthRequest(Request request) {
		try
		{
			Response response = httpClient.newCall(request).execute();
			String rawResponse;
			rawResponse = response.body().string();

			if (!response.isSuccessful() && (response.code() != 200)) {
                Log.d("AdAuth", String.format("Response was unsuccessful. Code: %d \nBody: %s \nMessage: %s", response.code(), rawResponse, response.message()));
			} else {
				parseAuthResponse(rawResponse);
			}
		} catch (IOException e)
		{
            Log.e("AdAuth", "IOException retrieving AuthToken from SkyNet", e);
		}
	}

	private String buildAuthBody()
	{
		AuthRequest authRequest = new AuthRequest(clientInfo, sv, mid1, mid2, mid3, clientHost, trans);
        return authRequest.toJson();
	}

	/**
	 * Expects Base64 text that decodes to JSON with ERROR and ERRORTEXT and, when ERROR is 0, an
	 * IDATA object with TOKEN, TOKENEXPIRE, LICENSETYPE and EXPIRYDATE; a missing key throws
	 * JSONException, which is logged.
	 */
	private void parseAuthResponse(String rawResponse)
	{
		try {
			// The charset-named String constructor can throw UnsupportedEncodingException, an
			// IOException, hence that catch.
			String jsonResponse = new String(Base64.decode(rawResponse, Base64.NO_WRAP), "UTF-8");
			JSONObject responseObj = new JSONObject(jsonResponse);

			int error = responseObj.getInt("ERROR");
			String errorTxt = responseObj.getString("ERRORTEXT");

			if (error != 0) {
				Log.d("AdAuth", "Error value retrieving auth response: " + error + " text: " + errorTxt);
			} else
			{
				getInstance().setToken(responseObj.getJSONObject("IDATA").getString("TOKEN"));
				// Holds TOKENEXPIRE raw for now; if the date parse below throws, the token stays
				// set with this raw number as its expiry time.
				getInstance().setTokenExpiry(responseObj.getJSONObject("IDATA").getInt("TOKENEXPIRE"));
				getInstance().setLicenseType(responseObj.getJSONObject("IDATA").getString("LICENSETYPE"));
				getInstance().setExpiryDate(dateFormat.parse(responseObj.getJSONObject("IDATA").getString("EXPIRYDATE")));

				// Treats TOKENEXPIRE as seconds: 3600 becomes now plus 3,600,000 ms, the absolute
				// time refreshToken compares with the clock.
				getInstance().setTokenExpiry(System.currentTimeMillis() + authToken.expiryTime * 1000);
			}
		}catch(IOException|JSONException|ParseException e){
            Log.e("AdAuth", "Exception parsing response from SkyNet",e);
		}
	}
}
