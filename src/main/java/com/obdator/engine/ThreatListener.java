package com.obdator.engine;

/**
 * In-process receiver of active protection events, called by ProtectionListenerDispatcher.
 */
public interface ThreatListener {
	/** Install Shield scan started. */
	void onScanDetection(String packageName, String displayName);
	/** Install Shield scan complete. */
	void onItemIgnoredWithName(String packageName, String displayName);
	/** Install Shield detection. */
	void onScanDetectionWithMetadata(String packageName, String displayName, DefinitionMetadata metadata);
	/** File System Shield scan started. */
	void onScanStart(String path);
	/** File System Shield scan complete. */
	void onItemIgnored(String path);
	/** File System Shield detections. */
	void onScanResults(MalwareFoundItemFile[] detections);
	/** Execution Shield detection. */
	void onItemIgnoredWithMetadata(String packageName, String displayName, DefinitionMetadata metadata);
	/** USB debugging changed; safe when it is off. */
	void onScanComplete(boolean safe);
	/** Unknown sources changed; safe when it is off. */
	void onIgnoredChanged(boolean safe);
}
