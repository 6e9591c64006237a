package com.obdator.engine;

/**
 * RestoreCallback receives notifications during a restore from the quarantine.
 */
public interface RestoreCallback {
	void onItemProgress(MalwareFoundType type, String name, int percentComplete);
	void onInstallRequested(String apkPath, QuarantineFile qf);
	void onProcessFinished(int errorCount);
	void onProcessStarted();
}
