/*
 * Wraps Flurry analytics calls in static synchronized methods that catch every exception and only
 * write a verbose log line on failure. startSession and endSession share currentContext and
 * sessionDepth, so nested start/end pairs from the same context open and close just one Flurry
 * session. The ignored-item and URL helpers put their details into string maps and send them
 * through logEventWithParams. The version name is reported at most once per class load.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.QuarantineFile;
import com.obdator.security.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {
    /**
     * Becomes true only after a non-null version name has been passed to Flurry.
     */
    private static boolean versionSet = false;
	/**
	 * Counts repeat startSession calls from currentContext beyond the first; 0 means only the
	 * opening call is outstanding.
	 */
	private static int sessionDepth = 0;
	/**
	 * The context that opened the active session, or null when none is open.
	 */
	private static Object currentContext = null;
	
    public static synchronized void startSession(Context context){
        // Disable Location-related code in Flurry
        FlurryAgent.setReportLocation(false);

		// A null context does nothing.
		if(context != null) {
			if(context.equals(currentContext)) {
				// Example: start(A), start(A) gives depth 1; end(A) drops it to 0; a second end(A)
				// ends the Flurry session.
				sessionDepth++;
			}
			else {
				// A different context takes over and resets the depth without ending the earlier
				// context's session.
				currentContext = context;
				sessionDepth = 0;
				try {
	                // Report session start to Flurry
					logDebug("flurry - onStartSession");
					new FlurryAgent.Builder()
							.withLogEnabled(true)
							.withCaptureUncaughtExceptions(true)
							.withContinueSessionMillis(10)
							.withLogLevel(Log.VERBOSE)
							.build(context, apiKey(context));

					// Disable Location-related code in Flurry
                    FlurryAgent.setReportLocation(false);

                    // Runs during the first session start and on later ones until a version is
                    // found.
                    setVersion(context);

					FlurryAgent.onStartSession(context);
				}
				catch(Exception e) {
					// currentContext and sessionDepth were already updated, so a failed start
					// still counts as open.
					logDebug("Exception occurred in FlurryAgent.onStartSession");
				}
			}
		}
		
	}

	public static synchronized void endSession(Context context){
		// Send the Flurry data to the server
		if(context != null) {
			// Only the owning context unwinds the depth counter.
			if(context.equals(currentContext)) {
				if(sessionDepth > 0) {
					sessionDepth--;
				}
				else {
					// Cleared before the Flurry call, so even a failing end leaves no current
					// session.
					currentContext = null;
					try {
						logDebug("flurry - onEndSession1");
						FlurryAgent.onEndSession(context);
					}
					catch(Exception e) {
						logDebug("Exception occurred in FlurryAgent.onEndSession1");
					}
				}
			}
			else {
				// Ending from a context that does not own the session calls Flurry directly and
				// leaves currentContext and sessionDepth unchanged.
				try {
					logDebug("flurry - onEndSession2");
					FlurryAgent.onEndSession(context);
				}
				catch(Exception e) {
					logDebug("Exception occurred in FlurryAgent.onEndSession2");
				}
			}
		}
	}

    /**
     * All public methods lock the same class monitor, so event logging never interleaves with
     * session changes.
     */
    public static synchronized void logError(String errorId, String message, String errorClass){
		// Log an error message to Flurry
		try {
			logDebug("flurry - onError");
			FlurryAgent.onError(errorId, message, errorClass);
		}
		catch(Exception e) {
			logDebug("Exception occurred in FlurryAgent.onError");
		}
	}
	
    public static synchronized void logEvent(String eventId){
		// Add a basic event to the Flurry data packet
		try {
			logDebug("flurry - onEvent1");
			FlurryAgent.logEvent(eventId);
		}
		catch(Exception e) {
			logDebug("Exception occurred in FlurryAgent.onEvent1");
		}
	}
	
    public static synchronized void logEventWithParams(String eventId, Map<String,String> eventData){
		// Add an event with parameters to the Flurry data packet
		try {
			logDebug("flurry - onEvent2");
			FlurryAgent.logEvent(eventId, eventData);
		}
		catch(Exception e) {
			logDebug("Exception occurred in FlurryAgent.onEvent2");
		}
	}
	
    public static synchronized void logPageView() {
		// Log the current page view to Flurry
		try {
			logDebug("flurry - logBreadcrumb PageView");
			FlurryAgent.logBreadcrumb("PageView");
		}
		catch(Exception e) {
			logDebug("Exception occurred in FlurryAgent.logBreadcrumb");
		}
	}
	
	/**
	 * Every Flurry outcome is logged verbosely under one tag.
	 */
	private static void logDebug(String debugMsg) {
		Logger.verbose("FlurryAgent", debugMsg);
	}

    /**
     * Only the InstalledApp and File types send an event; any other type sends nothing. The cast
     * needs item to be the matching subclass for its type.
     */
    public static synchronized void logIgnoredItem(MalwareFoundItem item){

		switch(item.getMalwareFoundType()) {
			case InstalledApp:
				InstalledAppItem installedItem = (InstalledAppItem)item;
				Map<String,String> map = new HashMap<String,String>();
				map.put("displayName", installedItem.getDisplayName());
				map.put("packageName", installedItem.getPackageName());
				logEventWithParams("Antivirus: App Ignored", map);
				break;
			case File:
				MalwareFoundItemFile fileItem = (MalwareFoundItemFile)item;
				Map<String,String> map2 = new HashMap<String,String>();
				map2.put("fileName", fileItem.getFilePath());
				logEventWithParams("Antivirus: File Ignored", map2);
				break;
		}		
	}

    /**
     * Sends the same event names and keys as the other overload, with the file's original path
     * used as fileName.
     */
    public static synchronized void logIgnoredItem(QuarantineFile item){

		switch(item.getMalwareFoundType()) {
			case InstalledApp:
				Map<String,String> map = new HashMap<String,String>();
				map.put("displayName", item.getPackageDisplayName());
				map.put("packageName", item.getPackageName());
				logEventWithParams("Antivirus: App Ignored", map);
				break;
			case File:
				Map<String,String> map2 = new HashMap<String,String>();
				map2.put("fileName", item.getOriginalPath());
				logEventWithParams("Antivirus: File Ignored", map2);
				break;
		}		
	}

    /**
     * Differs from logIgnoredUrl only in the event name.
     */
    public static synchronized void logTemporarilyIgnoredUrl(String url){
    	Map<String,String> map2 = new HashMap<String,String>();
    	map2.put("url", url);
    	logEventWithParams("Secure Browsing: URL Temporarily Ignored", map2);
    }

    public static synchronized void logIgnoredUrl(String url){
    	Map<String,String> map2 = new HashMap<String,String>();
    	map2.put("url", url);
    	logEventWithParams("Secure Browsing: URL Ignored", map2);
    }

	/**
	 * Ignores the context and always returns the same fixed string.
	 */
	private static String apiKey(Context context) {
		return "YOUR_FLURRY_API_KEY";
	}

    /**
     * A null resource string leaves versionSet false, so the next session start tries again.
     */
    private static void setVersion(Context context) {
        if (!versionSet) {
            String version = context.getResources().getString(R.string.flurry_product_version);
            if (version != null) {
                FlurryAgent.setVersionName(version);
                versionSet = true;
            }
        }
    }
}
