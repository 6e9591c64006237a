package com.obdator.engine;

/**
 * In-process receiver of active protection events, called by ProtectionListenerDispatcher.
 */
public interface ThreatListener {
	/** Install Shield scan started. */
	void onIsScanStart(String packageName, String displayName);
	/** Install Shield scan complete. */
	void onIsScanComplete(String packageName, String displayName);
	/** Install Shield detection. */
	void onIsDetection(String packageName, String displayName, DefinitionMetadata metadata);
	/** File System Shield scan started. */
	void onFssScanStart(String path);
	/** File System Shield scan complete. */
	void onFssScanComplete(String path);
	/** File System Shield detections. */
	void onFssDetection(MalwareFoundItemFile[] detections);
	/** Execution Shield detection. */
	void onEsDetection(String packageName, String displayName, DefinitionMetadata metadata);
	/** USB debugging changed; safe when it is off. */
	void onUsbDebugDetection(boolean safe);
	/** Unknown sources changed; safe when it is off. */
	void onUnknownSourceDetection(boolean safe);
}
