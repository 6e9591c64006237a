/*
 * Answers telephony questions about the device through one cached TelephonyManager. getInstance
 * lazily creates a shared object. getTelephonyManager fetches the system service from the first
 * context passed and reuses it on later calls, whatever context those calls pass. Several methods
 * check isTelephonyDevice or isSimPresent before querying the manager. The name-returning methods
 * map the manager's integer codes to fixed strings, falling back to NONE or UNKNOWN.
 */
package com.obdator.engine.appinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Reads telephony properties of the device.
 */
final class TelephonyInfo {
	private static TelephonyInfo instance = null; 
    /**
     * Static, so one manager is shared by every call once fetched.
     */
    private static TelephonyManager telephonyManager = null;
    
    public static TelephonyInfo getInstance() {
    	if (instance == null) {
    		instance = new TelephonyInfo();
    	}
    	return instance;
    }
    
    private TelephonyInfo() {
    }
    
    /**
     * Only a non-null result is kept; if getSystemService returns null, the lookup repeats on the
     * next call.
     */
    private TelephonyManager getTelephonyManager(Context context) {
    	if (telephonyManager == null) {
    		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	}
    	return telephonyManager;
    }
    
    public boolean isTelephonyDevice(Context context) {
        // A device counts as telephony-capable if it reports the telephony feature or if
        // Build.PRODUCT equals one of the three listed names, whatever the feature says.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                "google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT) ||
                "sdk_x86".equals(Build.PRODUCT);
    }

    public boolean isSimPresent(Context context) {
    	TelephonyManager telephonyManager = getTelephonyManager(context);
        // False only for a GSM phone whose SIM state is absent; CDMA, SIP and NONE phone types
        // always count as having a SIM.
        return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
                && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
    }

    public String getPhoneNumber(Context context) {
        String phoneNumber = "";
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager != null) {
	        phoneNumber = telephonyManager.getLine1Number();
	        // A null line number becomes "", so this method never returns null.
	        if (phoneNumber == null)
	            phoneNumber = "";
        }
        return phoneNumber;
    }

    public String getCountryCode(Context context) {
        String countryCode = "";
        // The SIM's country is used only when a SIM counts as present and the phone type is not
        // NONE; otherwise the default locale's country is used, e.g. a default Locale of en_US
        // gives "US".
        if (isSimPresent(context)
                && getTelephonyManager(context).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null)
            	countryCode = telephonyManager.getSimCountryIso().toUpperCase();
        } else {
            countryCode = Locale.getDefault().getCountry().toUpperCase();
        }
        return countryCode;
    }

    public boolean isGsmPhone(Context context) {
        // Requires both the telephony check and a GSM phone type from the manager.
        return isTelephonyDevice(context) && 
        		getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }

    public String getPhoneTypeName(Context context) {
    	String phoneTypeName = "NONE";
    	// Non-telephony devices report NONE without querying the manager.
    	if (isTelephonyDevice(context)) {
    		switch (getTelephonyManager(context).getPhoneType()) {
	    		case TelephonyManager.PHONE_TYPE_CDMA : phoneTypeName = "CDMA"; break;
	    		case TelephonyManager.PHONE_TYPE_GSM : phoneTypeName = "GSM"; break;
	    		case TelephonyManager.PHONE_TYPE_SIP : phoneTypeName = "SIP"; break;
	    		case TelephonyManager.PHONE_TYPE_NONE:
	    		default:
	    			phoneTypeName = "NONE";
	    			break;
    		}
    	}
    	return phoneTypeName;
    }

    public String getSimSerialNumber(Context context) {
    	return getTelephonyManager(context).getSimSerialNumber();
    }

    /*
	IDLE			TelephonyManager.CALL_STATE_IDLE	0
	OFFHOOK			TelephonyManager.CALL_STATE_OFFHOOK	2
	RINGING			TelephonyManager.CALL_STATE_RINGING	1
	*/
    public String getCallStateName(Context context) {
    	String phoneCallState = "UNKNOWN";
    	switch (getTelephonyManager(context).getCallState()) {
    		case TelephonyManager.CALL_STATE_IDLE: phoneCallState = "IDLE"; break;
    		case TelephonyManager.CALL_STATE_OFFHOOK: phoneCallState = "OFFHOOK"; break;
    		case TelephonyManager.CALL_STATE_RINGING: phoneCallState = "RINGING"; break;
    		default: phoneCallState = "UNKNOWN"; break;
    	}
    	return phoneCallState;
    }

    public String getDeviceId(Context context) {
    	return getTelephonyManager(context).getDeviceId();
    }
    
    public String getDeviceSoftwareVersion(Context context) {
    	return getTelephonyManager(context).getDeviceSoftwareVersion();
    }

    public String getNetworkOperatorName(Context context) {
    	return getTelephonyManager(context).getNetworkOperatorName();
    }

    public String getNetworkTypeName(Context context) {
        String networkTypeName = "UNKNOWN";
        // Maps the manager's integer network type to the fixed names below; 0 and any value
        // outside 1 to 15 give UNKNOWN.
        switch (getTelephonyManager(context).getNetworkType()) {
		case 1 : networkTypeName = "GPRS"; break;
		case 2 : networkTypeName = "EDGE"; break;
		case 3 : networkTypeName = "UMTS"; break;
		case 4 : networkTypeName = "CDMA"; break;
		case 5 : networkTypeName = "EVDO_0"; break;
		case 6 : networkTypeName = "EVDO_A"; break;
		case 7 : networkTypeName = "1xRTT"; break;
		case 8 : networkTypeName = "HSDPA"; break;
		case 9 : networkTypeName = "HSUPA"; break;
		case 10 : networkTypeName = "HSPA"; break;
		case 11 : networkTypeName = "IDEN"; break;
		case 12 : networkTypeName = "EVDO_B"; break;
		case 13 : networkTypeName = "LTE"; break;
		case 14 : networkTypeName = "EHRPD"; break;
		case 15 : networkTypeName = "HSPAP"; break;
		case 0 : networkTypeName = "UNKNOWN"; break;
		default: networkTypeName = "UNKNOWN"; break;
        }
        return networkTypeName;
    }
}
