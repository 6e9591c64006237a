package com.obdator.security.sme;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obdator.engine.ScanController;
import com.obdator.engine.urlcheck.BrowserRedirect;
import com.obdator.security.logging.Logger;

import java.util.Date;

/**
 * Runs the commands that screens, receivers and alarms send as service actions. A start without an
 * action (alarm scheduling, file-system shield switched on) only brings up the protection service.
 */
public class ScanService extends IntentService {

	public ScanService() {
		super("ScanService");
	}

	public static void cancelScans() {
		ScanController.stopScan();
	}

	public static void cancelScansForFind() {
		cancelScans();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent == null ? null : intent.getAction();
		if ("ACTION_COMMAND_START_SCAN".equals(action)) {
			ScanController.startScan(this, new ScanResultListener(getApplicationContext()));
		}
		else if ("ACTION_COMMAND_POLL".equals(action)) {
			// Commands post their later work to the main thread, which outlives this call.
			new CommandPollRunnable(getApplicationContext(), new Handler(Looper.getMainLooper())).run();
		}
		else if ("ACTION_LICENSE_CHECK".equals(action)) {
			checkLicense();
		}
		else if ("ACTION_REDIRECT_BROWSER".equals(action)) {
			BrowserRedirect.open(this, intent.getStringExtra("url"));
		}
		else {
			// ACTION_ACCOUNT_SETUP_COMPLETE or a plain start
			SdkControllerService.runInstallCheck(this);
		}
	}

	/**
	 * The portal's answer to the check-in records PREF_LICENSE_LAST_LICENSE_CHECK and updates the
	 * keycode. A refused license records a failure, which AlarmReceiver waits a minute after.
	 */
	private void checkLicense() {
		try {
			LicenseManager.checkLicense(this);
			MobilePortal.sendDeviceCheckIn(this);
		} catch (RuntimeException e) {
			Logger.error("WebrootSecurity", "License check failed", e);
			AppPreferences.putLong(this, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", new Date().getTime());
		}
	}
}
