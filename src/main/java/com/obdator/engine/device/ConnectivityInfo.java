/*
 * Reports the device's active network as a JSON string, through one shared instance returned by
 * getInstance. toJson gets the connectivity service, reads its active network, and copies that
 * network's type, subtype, extra info, availability, connection, roaming and state into a JSON
 * object.
 */
package com.obdator.engine.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityInfo implements NetworkInfoProvider {
    /**
     * The private constructor and the static instance mean every caller gets the same stateless
     * object.
     */
    private ConnectivityInfo() {}

    private static final NetworkInfoProvider instance = new ConnectivityInfo();

    public static NetworkInfoProvider getInstance() {
        return instance;
    }

    @Override
    public String toJson(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (cm != null) {
            ni = cm.getActiveNetworkInfo();
        }

        JSONObject jsonObj = new JSONObject();
        // With no connectivity service or no active network, nothing is added and the result is
        // "{}".
        if (ni != null) {
            try {
                jsonObj.put("typeName", ni.getTypeName());
                jsonObj.put("subtypeName", ni.getSubtypeName());
                jsonObj.put("extraInfo", ni.getExtraInfo());
                jsonObj.put("available", ni.isAvailable());
                jsonObj.put("connected", ni.isConnected());
                jsonObj.put("roaming", ni.isRoaming());
                jsonObj.put("state", ni.getState());
            } catch (JSONException e) {
                Log.e("Sdk.ConnectivityInfo", "Error thrown: ", e);
            }
        }
        return jsonObj.toString();
    }
}
