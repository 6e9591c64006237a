package com.obdator.engine;

/**
 * Callbacks for threats found, items quarantined, scan progress and scan completion.
 */
public interface ThreatListener2 {
	void onThreatFound(MalwareFoundType type, String callerID, int threatLevel);
	void onQuarantined(String path, QuarantineFile qf);
	void onProgress(int progress);
	void onScanComplete();
}
