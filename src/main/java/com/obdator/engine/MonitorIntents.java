/*
 * Builds intents that carry scan and monitor events to a handler service whose class name comes
 * from EnginePrefs, and reads their extras back on the receiving side. Each send method first
 * calls MonitorEventIntent.isAvailable, which requires active protection and resolves and caches
 * the handler class; only then does it build a MonitorEventIntent, fill it through the private
 * setters and pass it to startService. Many send methods notify ProtectionListenerDispatcher
 * before that check, so in-process listeners still hear those events when no intent is sent.
 * Structured payloads travel as JSON strings from a shared Gson, and the public getters parse them
 * back.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.obdator.engine.ScanIntentHelper.ScanEventType;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.urlcheck.Logger;

/**
 * Builds and reads the intents that carry monitor events to the configured event handler service.
 */
final class MonitorIntents {

    /**
     * Gson instances can be shared across threads, so one static instance serves every setter and
     * getter.
     */
    private static final Gson gson = new Gson();
    /**
     * Null until isAvailable resolves it from the hcEHClassName preference. Once set, it is kept
     * for the life of the process, so a later change to that preference has no effect here.
     */
    private static Class<?> serviceClass = null;

    /**
     * Pre-addressed to serviceClass and tagged with the event type. Every send method builds one
     * only after isAvailable returned true, which guarantees serviceClass is not null at that
     * point.
     */
    private static class MonitorEventIntent extends Intent {
        public MonitorEventIntent(Context context, ScanEventType eventType) {
            super(context, serviceClass);
            // used all over the place when building monitor intents
            // keeping this commonality here
            putExtra("monitorEventType", eventType);
        }

        /**
         * Returns false while protection is inactive and leaves the cache untouched. If the
         * preference is empty or names a class that cannot be loaded, serviceClass stays null, so
         * the lookup runs again on every later call.
         */
        public static boolean isAvailable(Context context) {
            // if protection is not started, disable these calls
            if (!ProtectionService.isProtectionActive(context)) {
                return false;
            }
            // cache the resolved handler class
            if (serviceClass == null) {
                try {
                    final String name = EnginePrefs.getString(context, "hcEHClassName");
                    // An empty name means no handler is configured, so nothing is loaded and the
                    // method returns false.
                    if (name.length() > 0) {
                        serviceClass = Class.forName(name);
                    }
                } catch (ClassNotFoundException e) {
                    Logger.logError("Error thrown: ", e);
                }
            }
            return serviceClass != null;
        }

        /**
         * Does for an intent created elsewhere what the constructor does for a new one. It
         * retargets the intent to serviceClass, replacing any component it already had, and
         * overwrites any existing monitorEventType extra.
         */
        public static void prepareIntent(Context context, ScanEventType eventType, Intent intent) {
            intent.setClass(context, serviceClass);
            intent.putExtra("monitorEventType", eventType);
        }

    }

    /**
     * A null intent, a missing extra or null extras all yield UNCLASSIFIED. The cast throws
     * ClassCastException if the extra holds some other type.
     */
    public static ScanIntentHelper.ScanEventType getEventType(Intent intent) {
        if (intent != null && intent.hasExtra("monitorEventType")) {
            return intent.getExtras() != null
                    ? (ScanIntentHelper.ScanEventType) intent.getExtras().get("monitorEventType")
                    : ScanIntentHelper.ScanEventType.UNCLASSIFIED;
        }
        return ScanIntentHelper.ScanEventType.UNCLASSIFIED;
    }

    /**
     * Unlike the setters below that skip null values, these three always write their extra,
     * including false or zero.
     */
    private static void setCanceled(Intent intent, boolean canceled) {
        intent.putExtra("canceled", canceled);
    }

    /**
     * Because zero is still written, every async-scan-complete intent carries this extra.
     */
    private static void setThreatsFound(Intent intent, int count) {
        intent.putExtra("threatsFound", count);
    }

    private static void setSafe(Intent intent, boolean safe) {
        intent.putExtra("safe", safe);
    }

    /**
     * A null or empty array writes no extra, and getFileDetections then returns null rather than
     * an empty array. For example, a zero-length array produces an FSS_DETECTION intent that
     * carries only the event type.
     */
    private static void setFileDetections(Intent intent, MalwareFoundItemFile[] detections) {
        if (detections != null && detections.length > 0) {
            // Stored as a JSON string; getFileDetections parses it back into a new array with the
            // same Gson.
            intent.putExtra("fileDetections", gson.toJson(detections));
        }
    }

    /**
     * Returns null when the intent is null or has no detections extra.
     */
    public static MalwareFoundItemFile[] getFileDetections(Intent intent) {
        if (intent != null && intent.hasExtra("fileDetections")) {
            return gson.fromJson(intent.getStringExtra("fileDetections"),
                    MalwareFoundItemFile[].class);
        }
        return null;
    }

    /**
     * A null path leaves the extra absent, which getFilePath reports as null, the same as for a
     * null intent.
     */
    private static void setFilePath(Intent intent, String path) {
        if (path != null) {
            intent.putExtra("filePath", path);
        }
    }

    public static String getFilePath(Intent intent) {
        return intent == null ? null : intent.getStringExtra("filePath");
    }

    /**
     * Same null handling as setFilePath: an absent extra reads back as null through
     * getPackageName.
     */
    private static void setPackageName(Intent intent, String packageName) {
        if (packageName != null) {
            intent.putExtra("packageName", packageName);
        }
    }

    public static String getPackageName(Intent intent) {
        return intent == null ? null : intent.getStringExtra("packageName");
    }

    private static void setDisplayName(Intent intent, String displayName) {
        if (displayName != null) {
            intent.putExtra("displayName", displayName);
        }
    }

    public static String getDisplayName(Intent intent) {
        return intent == null ? null : intent.getStringExtra("displayName");
    }

    /**
     * Serialized to JSON like the file detections. A null definition adds no extra, and
     * getMatchedDef then returns null.
     */
    private static void setMatchedDef(Intent intent, DefinitionMetadata matchedDef) {
        if (matchedDef != null) {
            intent.putExtra("matchedDef", gson.toJson(matchedDef));
        }
    }

    public static DefinitionMetadata getMatchedDef(Intent intent) {
        if (intent != null && intent.hasExtra("matchedDef")) {
            return gson.fromJson(intent.getStringExtra("matchedDef"),
                    DefinitionMetadata.class);
        }
        return null;
    }

    // FILE SYSTEM SCANNER

    public static void sendFileDownloaded(Context context, String path) {
        // File-downloaded events go only to the handler service. Unlike the scan start, detection
        // and completion events below, they notify no listener.
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.FSS_FILE_DOWNLOADED);
            setFilePath(intent, path);
            context.startService(intent);
        }
    }

    public static void sendScanStart(Context context, String path) {
        // Listeners are notified before the availability check, so they hear about the scan even
        // when protection is inactive or no handler class is configured.
        ProtectionListenerDispatcher.notifyFssScanStart(path);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.FSS_SCAN_START);
            setFilePath(intent, path);
            context.startService(intent);
        }
    }

    public static void sendDetection(Context context, MalwareFoundItemFile[] detections) {
        ProtectionListenerDispatcher.notifyFssDetection(detections);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.FSS_DETECTION);
            setFileDetections(intent, detections);
            context.startService(intent);
        }
    }

    public static void sendScanComplete(Context context, String path) {
        ProtectionListenerDispatcher.notifyFssScanComplete(path);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.FSS_SCAN_COMPLETE);
            setFilePath(intent, path);
            context.startService(intent);
        }
    }

    // PACKAGE MONITOR

    protected static void sendPackageAdded(Context context, String packageName) {
        // following action sends no listener notification
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.PACKAGE_ADDED);
            setPackageName(intent, packageName);
            context.startService(intent);
        }
    }

    protected static void sendPackageReplaced(Context context, String packageName) {
        // following action sends no listener notification
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.PACKAGE_REPLACED);
            setPackageName(intent, packageName);
            context.startService(intent);
        }
    }

    protected static void sendPackageUninstalled(Context context, String packageName) {
        // following action sends no listener notification
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.PACKAGE_UNINSTALLED);
            setPackageName(intent, packageName);
            context.startService(intent);
        }
    }

    // INSTALL SCANNER

    public static void sendIsScanStart(Context context, String packageName, String displayName) {
        // Package name and display name may each be null; the matching setter then omits that
        // extra.
        ProtectionListenerDispatcher.notifyIsScanStart(packageName, displayName);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.IS_SCAN_START);
            setPackageName(intent, packageName);
            setDisplayName(intent, displayName);
            context.startService(intent);
        }
    }

    public static void sendIsDetection(Context context, String packageName, String displayName,
            DefinitionMetadata matchedDef) {
        ProtectionListenerDispatcher.notifyIsDetection(packageName, displayName, matchedDef);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.IS_DETECTION);
            setPackageName(intent, packageName);
            setDisplayName(intent, displayName);
            setMatchedDef(intent, matchedDef);
            context.startService(intent);
        }
    }

    public static void sendIsScanComplete(Context context, String packageName, String displayName) {
        ProtectionListenerDispatcher.notifyIsScanComplete(packageName, displayName);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.IS_SCAN_COMPLETE);
            setPackageName(intent, packageName);
            setDisplayName(intent, displayName);
            context.startService(intent);
        }
    }

    // EXECUTION SHIELD

    public static void sendEsAppStarted(Context context, String packageName) {
        // Of the four execution shield events, only the detection notifies listeners. App start,
        // scan start and scan complete reach the handler service alone.
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ES_APP_STARTED);
            setPackageName(intent, packageName);
            context.startService(intent);
        }
    }

    public static void sendEsScanStart(Context context, String packageName) {
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ES_SCAN_START);
            setPackageName(intent, packageName);
            context.startService(intent);
        }
    }

    public static void sendEsDetection(Context context, String packageName, String displayName,
            DefinitionMetadata matchedDef) {
        ProtectionListenerDispatcher.notifyEsDetection(packageName, displayName, matchedDef);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ES_DETECTION);
            setPackageName(intent, packageName);
            setDisplayName(intent, displayName);
            setMatchedDef(intent, matchedDef);
            context.startService(intent);
        }
    }

    public static void sendEsScanComplete(Context context, String packageName) {
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ES_SCAN_COMPLETE);
            setPackageName(intent, packageName);
            context.startService(intent);
        }
    }

    // SETTINGS SCANNER

    public static void sendUsbDebugDetection(Context context, boolean safe) {
        // The safe flag is always written, whether true or false.
        ProtectionListenerDispatcher.notifyUsbDebugDetection(safe);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.USBDBG_DETECTION);
            setSafe(intent, safe);
            context.startService(intent);
        }
    }

    public static void sendUnknownSourceDetection(Context context, boolean safe) {
        ProtectionListenerDispatcher.notifyUnknownSourceDetection(safe);
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.UNKSRC_DETECTION);
            setSafe(intent, safe);
            context.startService(intent);
        }
    }

    // ASYNCSYS

    public static void sendAsyncSysScanStarted(Context context) {
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ASYNC_SYSSCAN_STARTED);
            context.startService(intent);
        }
    }

    public static void sendAsyncSysScanCanceled(Context context) {
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ASYNC_SYSSCAN_CANCELED);
            context.startService(intent);
        }
    }

    /**
     * Both extras are written unconditionally, so a canceled run with no threats still carries
     * threatsFound 0 and canceled true.
     */
    public static void sendAsyncSysScanComplete(Context context, int count, boolean canceled) {
        if (MonitorEventIntent.isAvailable(context)) {
            MonitorEventIntent intent = new MonitorEventIntent(context, ScanEventType.ASYNC_SYSSCAN_COMPLETE);
            setThreatsFound(intent, count);
            setCanceled(intent, canceled);
            context.startService(intent);
        }
    }

    // UNCLASSIFIED

    public static void sendUnclassified(Context context, Intent passedIntent) {
        // Unlike the other senders, this reuses the caller's intent, so any extras it already
        // holds are sent along with the event type.
        if (MonitorEventIntent.isAvailable(context)) {
            // the passed intent is modified in place
            MonitorEventIntent.prepareIntent(context, ScanEventType.UNCLASSIFIED, passedIntent);
            context.startService(passedIntent);
        }
    }

}
