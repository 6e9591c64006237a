/*
 * Fans engine events out to every registered ThreatListener, one static method per callback, each
 * forwarding its arguments unchanged. All methods share the one static listener list and follow
 * the same pattern: lock the list, call each listener in order on the caller's thread, and drop
 * any listener whose callback throws. Callbacks therefore run while the lock is held, so a slow
 * listener delays every other notification and any thread waiting on the list.
 */
package com.obdator.engine;

import java.util.ArrayList;

class ProtectionListenerDispatcher {
	/**
	 * Shared by every notify method and used as their lock; the order of entries is the order in
	 * which listeners are called.
	 */
	private final static ArrayList<ThreatListener> listeners = new ArrayList<ThreatListener>();
	
	protected static void notifyIsScanStart(String packageName, String displayName) {
		// Holding the lock for the whole loop keeps the size check and the get/remove calls
		// consistent with each other across threads.
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onIsScanStart(packageName, displayName);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					// Any Exception from a listener, not just an error of its own, evicts it for
					// good, so it gets none of this or any later event.
					listeners.remove(i);
					// Stepping back keeps the loop from skipping a listener: with [A, B, C], B
					// throws at i=1 and is removed, C shifts to index 1, i drops to 0, and the
					// loop increment brings it back to 1, so C is called.
					i--;
				}
			}
		}
	}
	
	/**
	 * Forwards to onIsScanComplete.
	 */
	protected static void notifyIsScanComplete(String packageName, String displayName) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onIsScanComplete(packageName, displayName);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}		
	}
	
	protected static void notifyIsDetection(String packageName, String displayName, DefinitionMetadata metadata) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onIsDetection(packageName, displayName, metadata);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Forwards to onFssScanStart.
	 */
	protected static void notifyFssScanStart(String path) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onFssScanStart(path);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Forwards to onFssScanComplete.
	 */
	protected static void notifyFssScanComplete(String path) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onFssScanComplete(path);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * The same array reference goes to every listener in turn, so a change one listener makes to
	 * it is seen by those called after it.
	 */
	protected static void notifyFssDetection(MalwareFoundItemFile[] detections) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onFssDetection(detections);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}		
	}

	protected static void notifyEsDetection(String packageName, String displayName, DefinitionMetadata metadata) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onEsDetection(packageName, displayName, metadata);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}		
	}
	
	/**
	 * Forwards to onUsbDebugDetection.
	 */
	protected static void notifyUsbDebugDetection(boolean safe) {
		// The boolean is passed through as is; the dispatcher itself gives it no meaning.
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onUsbDebugDetection(safe);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Forwards to onUnknownSourceDetection.
	 */
	protected static void notifyUnknownSourceDetection(boolean safe) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onUnknownSourceDetection(safe);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}
}
