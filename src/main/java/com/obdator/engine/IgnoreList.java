package com.obdator.engine;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This basically saves to memory a list of those items to ignore.
 */
public class IgnoreList {
	
	/**
	 * The map takes the package name as key and the time in milliseconds as value.
	 */
	private static HashMap<String, Long> ignoredApps;
	
	/**
	 * Ensure that {@link #ignoredApps} is initialized
	 * @param context 
	 */
	private static void ensureInitialized(Context context) {
		// The map is created lazily and held only in memory, so it is empty again after a process
		// restart. The context is not used.
		if (ignoredApps == null) {
			ignoredApps = new HashMap<String, Long>();
		}
	}
	
	/**
	 * This adds the package to an ignore list for 5 minutes.
	 * 
	 * @param context
	 * @param packageName
	 */
	public synchronized static void addToIgnoreList(Context context, String packageName) {
		ensureInitialized(context);
		// Adding a package again restarts its 5-minute window.
		long timeInMillis = new Date().getTime();
		ignoredApps.put(packageName, timeInMillis);
	}
	
	/**
	 * This checks the package against an ignore list for 5 minutes.
	 * 
	 * @param context
	 * @param packageName
	 * @return true if the package was ignored within the last 5 minutes
	 */
	public synchronized static boolean isIgnored(Context context, String packageName) {
		ensureInitialized(context);
		// Purges stale entries first so the map does not keep growing.
		removeExpiredEntries();
		//look to see if package is in list.
		Long tmpLong = ignoredApps.get(packageName);
		
		long currentTime = new Date().getTime();
		if (tmpLong != null) {
			Log2.debug("App present in temporary ignore list");
			
			//get time diff between now and time in list
			long timeDiffMillis = currentTime - tmpLong;
			// Integer division truncates: 299.9 s counts as 299 and is still ignored.
			timeDiffMillis = timeDiffMillis / 1000;		//convert to seconds
			
			//block the app if they ignored it longer than 5 minutes ago.
			if (timeDiffMillis < 300)	{	//--5 minutes
				Log2.debug("App ignored within 5 minutes, allow it");
				return true;
			}
			
			Log2.debug("App ignored more than 5 minutes ago, block it");
			//otherwise remove it from the list
			ignoredApps.remove(packageName);
			
		} else {
			Log2.debug("App not in temporary ignore list.");
		}
		return false;
	}

	/**
	 * Both public callers are synchronized on the class, so the map is never iterated concurrently
	 * from here.
	 */
	private synchronized static void removeExpiredEntries() {
		//now clean up the ignore list by going through all the items
		long currentTime = new Date().getTime();
		Iterator<Map.Entry<String, Long>> iter = ignoredApps.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Long> entry = iter.next();
			long timeInList = entry.getValue();
			//get time diff between current time and time in list
			long timeDiffMillis = currentTime - timeInList;
			timeDiffMillis = timeDiffMillis / 1000;		//convert to seconds
			
			//if entry is older than 5 minutes then delete it.
			if (timeDiffMillis > 300)	{
				iter.remove();
			}
		}					
	}
}
