/*
 * Builds the JSON body of an auth request, nesting the client info object under IDATA and putting
 * each constructor string under its own key.
 */
package com.obdator.engine.auth;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class AuthRequest {
	private ClientInfo clientInfo;
	private String clientHost, mid1, mid2, mid3, sv, trans;
	
	AuthRequest(ClientInfo clientInfo, String clientHost, String mid1, String mid2, String mid3, String sv, String trans) {
		this.clientInfo = clientInfo;
		this.clientHost = clientHost;
		this.mid1 = mid1;
		this.mid2 = mid2;		
		this.mid3 = mid3;
		this.sv = sv;
		this.trans = trans;
	}
	
	String toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			// A null field is left out of the result, since an org.json put with a null value
			// removes the key.
			jsonObj.put("IDATA", clientInfo.toJson());
			jsonObj.put("CLIENTHOST", this.clientHost);
			jsonObj.put("MID1", this.mid1);
			jsonObj.put("MID2", this.mid2);
			jsonObj.put("MID3", this.mid3);
			jsonObj.put("SV", this.sv);
			jsonObj.put("TRANS", this.trans);
			
		} catch (JSONException e) {
            // A failed put is only logged, and the keys set before it are still returned.
            Log.d("AuthRequest", "Exception converting AuthRequest to JSON",e);
		}

		return jsonObj.toString();
	}
}
