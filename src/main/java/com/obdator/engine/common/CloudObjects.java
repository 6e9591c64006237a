package com.obdator.engine.common;

/**
 * Gson wire models of the cloud lookup service. Field names are the JSON keys.
 */
public final class CloudObjects {

    /**
     * Detections come back in appDetails; hashes the service has never seen come back in
     * unknownMd5s, to be sent again as ScannableApps.
     */
    public static class LookupResponse {
        public AppDetails[] appDetails;
        public String[] unknownMd5s;
    }

    /**
     * A malwareType of 0 or less means clean.
     */
    public static class AppDetails {
        public int malwareType;
        public String md5;
        public String malwareName;
        public String partnerId;
        public String customType;
    }

    public static class ScannableApp {
        public String applicationName;
        public String[] base64certs;
        public String[] certChecksums;
        public String filePath;
        public String fileSize;
        public String installerPackage;
        public String manifest;
        public String md5;
        public String packageName;
        public String sha256;
    }

    /**
     * a1cat is 1 when the whole domain is flagged.
     */
    public static class UrlLookupResponse {
        public int reputation;
        public int a1cat;
        public StradaUrlCategory[] cats;
    }

    public static class StradaUrlCategory {
        public int catid;
        public int conf;
    }
}
