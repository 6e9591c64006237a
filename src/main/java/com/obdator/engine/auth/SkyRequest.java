/*
 * Builds the JSON that AuthManager.buildEncodedRequest Base64-encodes: identity strings at the top
 * level, with the token and OS nested under IData.
 */
package com.obdator.engine.auth;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyRequest {
	private String sv, mid1, mid2, mid3, clientHost;
	private TokenData tokenData;

	SkyRequest(String sv, String mid1, String mid2, String mid3, String clientHost, String token, String os)
	{
		this.sv = sv;
		this.mid1 = mid1;
		this.mid2 = mid2;
		this.mid3 = mid3;
		this.clientHost = clientHost;
		this.tokenData = new TokenData(token, os);
	}

	String toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("SV", this.sv);
			// Keys here use mixed case (IData, ClientHost, Token), unlike the upper-case keys of
			// the auth body.
			json.put("IData", this.tokenData.toJson());
			json.put("MID1", this.mid1);
			json.put("MID2", this.mid2);
			json.put("MID3", this.mid3);
			json.put("ClientHost", this.clientHost);
		}catch (JSONException e){
            Log.d("AuthRequest", "Exception converting AuthRequest to JSON",e);
		}

		return json.toString();
	}

	private class TokenData
	{
		private String token, os;

		private TokenData(String token, String os) {
			this.token = token;
			this.os = os;
		}

		/**
		 * A null token, as before the first refresh, is left out of the object, since a put with
		 * null removes the key.
		 */
		JSONObject toJson() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("Token", this.token);
				obj.put("OS", this.os);
			} catch (JSONException e) {
                Log.d("AuthRequest", "Exception converting SkyRequestDATA to JSON",e);
			}
			
			return obj;
		}
	}
}
