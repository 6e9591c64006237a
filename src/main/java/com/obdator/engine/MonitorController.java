/*
 * Wraps a ForegroundMonitor and wires its listener callbacks to the execution shield scan, the
 * "ild" preference and lockdown notifications, then forwards resume, pause and close to it.
 */
package com.obdator.engine;

import android.content.Context;

import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.monitor.ForegroundMonitor;
import com.obdator.engine.monitor.MonitorListener;

class MonitorController {

	private ForegroundMonitor monitor;

	/**
	 * Performs basic initialization.
	 */
	MonitorController(Context context) {
		// The monitor is created only here, so once close() has cleared it, this controller cannot
		// be restarted.
		monitor = new ForegroundMonitor(context, new MonitorListener() {

			@Override
			public boolean shouldScan(Context context) {
				// The execution shield setting is read on every call rather than cached, so a
				// change takes effect on the next check.
				return ActiveProtectionIntentService.isExecutionShieldEnabled(context);
			}

			@Override
			public void onNewPackage(Context context, String packageName) {
				ScanTriggers.executionShieldScan(context, packageName);
			}

			@Override
			public boolean isMonitoringEnabled(Context context) {
				return EnginePrefs.getBoolean(context, "ild");
			}

			@Override
			public void onForegroundChanged() {
				LockdownListeners.notifyLockdown();
			}
		});
	}

	/**
	 * Stops and releases the monitor.
	 */
	public void close() {
		if (monitor != null) {
			monitor.stop();
		}
		// Cleared after stopping, so resume(), pause() and close() become no-ops once closed.
		monitor = null;
	}

	public void resume() {
		if (monitor != null) {
			monitor.resume();
		}
	}

	public void pause() {
		if (monitor != null) {
			monitor.suspend();
		}
	}

}
