package com.obdator.engine;

import java.util.ArrayList;

/**
 * Sends each event to every registered ThreatListener. A listener that throws is logged and
 * removed.
 */
class ProtectionListenerDispatcher {
	/**
	 * Every access locks this list, and callbacks run while the lock is held, so a slow listener
	 * delays all other notifiers.
	 */
	private final static ArrayList<ThreatListener> listeners = new ArrayList<ThreatListener>();
	
	protected static void notifyAdded(String name, String path) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onScanDetection(name, path);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * Forwards to onItemIgnoredWithName.
	 */
	protected static void notifyRemoved(String name, String path) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onItemIgnoredWithName(name, path);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}		
	}
	
	protected static void notifyAddedWithMetadata(String name, String path, DefinitionMetadata metadata) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onScanDetectionWithMetadata(name, path, metadata);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Forwards to onScanStart.
	 */
	protected static void notifyScanned(String callerID) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onScanStart(callerID);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Forwards to onItemIgnored.
	 */
	protected static void notifyCleared(String packageName) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onItemIgnored(packageName);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	protected static void notifyFilesFound(MalwareFoundItemFile[] list) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onScanResults(list);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}		
	}

	protected static void notifyRemovedWithMetadata(String name, String path, DefinitionMetadata metadata) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onItemIgnoredWithMetadata(name, path, metadata);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}		
	}
	
	/**
	 * Forwards to onScanComplete with the added flag.
	 */
	protected static void notifyStateChanged(boolean added) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onScanComplete(added);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Forwards to onIgnoredChanged.
	 */
	protected static void notifyEnabledChanged(boolean enabled) {
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					ThreatListener listener = listeners.get(i);
					listener.onIgnoredChanged(enabled);
				} catch (Exception e) {
					Log2.logException("Bad active protection listener encountered", e);
					listeners.remove(i);
					i--;
				}
			}
		}
	}
}
