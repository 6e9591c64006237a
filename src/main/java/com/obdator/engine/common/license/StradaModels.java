/*
 * Holds the Gson-mapped types exchanged with the license service: StradaClient serializes
 * ClientInfo into each request and parses LicenseResult, ResultStatus and LicenseStatus from
 * responses. The SerializedName keys, not the Java field names, are the wire names.
 */
package com.obdator.engine.common.license;

import com.google.gson.annotations.SerializedName;

final class StradaModels {
    /**
     * StradaClient decodes this from a response header and treats any code above zero as an
     * authentication failure.
     */
    public static class LicenseStatus{
        @SerializedName("code")
        public int code;
    }

    public static class ClientInfo {
        @SerializedName("deviceId")
        public String deviceId;
        @SerializedName("guid")
        public String guid;
        @SerializedName("partnerId")
        public String partnerId;
        @SerializedName("loc")
        public String location;
        @SerializedName("myversion")
        public String version;
        @SerializedName("osversion")
        public String osVersion;
        @SerializedName("lang")
        public String language;
        @SerializedName("kc")
        public String keycode;
        @SerializedName("callerType")
        public String callerType = null;

        /**
         * guid is always set to deviceId, and an empty callerType is stored as null, which Gson by
         * default leaves out of the JSON.
         */
        public ClientInfo(String deviceId, String partnerId, String location, String version, String osVersion, String language, String keycode, String callerType) {
            this.deviceId  = deviceId;
            this.guid      = deviceId;
            this.partnerId = partnerId;
            this.location  = location;
            this.version   = version;
            this.osVersion = osVersion;
            this.language  = language;
            this.keycode   = keycode;
            if (callerType != null && callerType.length() > 0) {
                this.callerType = callerType;
            } else {
                this.callerType = null;
            }
        }
    }	  

    public static class LicenseResult{
        @SerializedName("Result")
        public ResultStatus result;
        @SerializedName("License")
        public LicenseInfo license;
    }

    public static class ModuleInfo{
        @SerializedName("name")
        public String name;
        @SerializedName("type")
        public String type;
    }

    public static class LicenseInfo{
        /**
         * Left at zero when the response omits daysleft, since Gson keeps the Java default for a
         * missing key.
         */
        @SerializedName("daysleft")
        public int daysLeft;
        @SerializedName("replacekey")
        public String replaceKey;
        @SerializedName("module")
        public ModuleInfo[] modules;
    }

    public static class ResultStatus{
        @SerializedName("status")
        public int status;
        @SerializedName("message")
        public String message;	
    }


}
