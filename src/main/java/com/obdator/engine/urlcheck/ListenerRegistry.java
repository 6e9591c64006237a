package com.obdator.engine.urlcheck;

import java.util.ArrayList;

/**
 * Manages the registration and notification of URL check listeners. URL-checking
 * logic should interact with listeners using the static methods found in this
 * class.
 */
public final class ListenerRegistry {
	/**
	 * Guarded by its own monitor. Every notify method holds it while calling listeners, so a slow
	 * listener delays all other registration and notification.
	 */
	private final static ArrayList<UrlCheckListener> listeners = new ArrayList<UrlCheckListener>();
	
	/**
	 * Add a new listener.
	 * 
	 * @param listener an instance which implements {@link UrlCheckListener}
	 */
	public static void addListener(UrlCheckListener listener) {
		// Null listeners are ignored, and a listener already present by equals is not added twice.
		synchronized (listeners) {
			if (listener == null) {
				return;
			}
			
			int index = listeners.indexOf(listener);
			
			if (index < 0) {
				listeners.add(listener);
			}
		}
	}
	
	/**
	 * Remove a registered listener.
	 *
	 * @param listener an instance which implements {@link UrlCheckListener} and has
	 * been previously registered.
	 */

	public static void removeListener(UrlCheckListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Notify all listeners when URL checking needs to occur. The
	 * result of any client scripting callbacks will be aggregated and
	 * returned.
	 * 
	 * @param url the URL to be checked
	 * @param status the status of the URL
     * @return true if URL blocking should continue, or false if it
	 * should be abandoned by a client callback.
	 */
	protected static boolean notifyCheck(final String url, final UrlStatus status) {
		boolean retVal = true;
		
		synchronized (listeners) {
		
			for (int i = 0; i < listeners.size(); i++) {
				try {
					// The first listener returning false ends the loop, and later listeners are
					// not asked.
					if (!listeners.get(i).shouldBlock(url, status)) {
						retVal = false;
						break;
					}
				} catch (Exception e) {
					Logger.logError("Bad secure web browsing listener encountered", e);
					// A listener that throws is dropped from the registry for good.
					listeners.remove(i--);
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Notify all listeners when URL blocking has occurred.
	 *
	 * @param url the URL which was blocked
	 * @param status the status of the URL
	 */
	protected static void notifyResult(final String url, final UrlStatus status) {
		synchronized (listeners) {
		
			for (int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onBlocked(url, status);
				} catch (Exception e) {
					Logger.logError("Bad secure web browsing listener encountered", e);
					listeners.remove(i--);
				}
			}
		}
	}

	/**
	 * Notify all listeners when URL categories discovered.
	 * 
	 * @param url the URL being checked
	 * @param status refer to/see {@link UrlStatus}
     * @param categories array of category {@link UrlCategory} representing
	 * URL,
     * @param rep is a integer that tells the website reputation.
	 * @return false if a listener asked to abandon the default handling, otherwise true.
	 */

	protected static boolean notifyClassified(final String url, final UrlStatus status, final UrlCategory[] categories, final int rep) {
		boolean retVal = true;
		
		synchronized (listeners) {
		
	        for (int i = 0; i < listeners.size(); i++) {
	            try {
	            	// Once a listener returns false, later ones are no longer called, though the
	            	// loop keeps running.
	            	if(retVal == true) {
	            		retVal = listeners.get(i).onClassified(url, status, categories, rep);
	            	}
	            } catch (Exception e) {
	                Logger.logError("Bad secure web browsing listener encountered", e);
	                listeners.remove(i--);
	            }
	        }
	    }
	    
	    return retVal;
	}
}
