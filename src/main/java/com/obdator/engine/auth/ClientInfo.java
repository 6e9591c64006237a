/*
 * Holds client details sent under IDATA in each auth request and turns them into a JSON object.
 */
package com.obdator.engine.auth;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class ClientInfo 
{
	protected String os;
	String clientVersion, keycode;
	/**
	 * Space-separated names of the reply fields asked for, sent as NEED.
	 */
	String need = "TOKEN TOKENEXPIRE ALLOWEDLICMODS LICENSETYPE EXPIRYDATE SEATCOUNT AGENTBITS EULA";
	
	JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("CLIENTVERSION", this.clientVersion);
			obj.put("KEYCODE", this.keycode);
			obj.put("NEED", this.need);
			obj.put("OS", this.os);
		} catch (JSONException e) {
            Log.d("AuthRequest", "Exception converting SkyRequestDATA to JSON",e);
		}
		
		return obj;
	}
}
