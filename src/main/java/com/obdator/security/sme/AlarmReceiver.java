/*
 * Handles the daily alarm broadcast. It stamps the alarm time in app preferences. While the cached
 * license state is not licensed, it asks services in this package for a license check and a
 * scheduled scan, each only once it is due. Due times come from timestamps stored in app
 * preferences.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;

import com.obdator.security.logging.Logger;

import java.util.Date;

public class AlarmReceiver extends AnalyticsReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		Logger.info("daily alarm received");
		
		// Stamped before the license branch, so it is recorded on every alarm whether or not any
		// check runs.
		AppPreferences.putLong(context, "PREF_LAST_DAILY_ALARM", new Date().getTime());
		
		// License check and scheduled scan only run while the cached license state is not licensed
		if (!LicenseManager.isLicensedCached(context)) {
			checkLicense(context);
			startScheduledScan(context);
		}
	}
	
	private void checkLicense(Context context) {
		// A check is due only when the last recorded check is more than 24 hours (86,400,000 ms)
		// ago.
		if (AppPreferences.getLongOrDefault(context, "PREF_LICENSE_LAST_LICENSE_CHECK") < (new Date().getTime()-(24 * 60 * 60 * 1000))) {
			Logger.info("License check alarm received");
			
			long lastFailure = AppPreferences.getLongOrDefault(context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE");

			// if detect a failure, make sure to not try again for a minute
			if (lastFailure < (new Date().getTime()-(1*60*1000))) {
				Intent actionIntent = new Intent("ACTION_LICENSE_CHECK");
				actionIntent.setPackage(context.getPackageName());
				context.startService(actionIntent);
			}
			else {
				Logger.info("Skipping license check, since last failure was less than a minute ago");
			}
		}
	}
	
	private boolean startScheduledScan(Context context) {
		boolean scanStarted = false;
		// Frequency is in hours, stored as a string with a default of 168. A non-numeric value
		// makes parseInt throw.
		int value = Integer.parseInt(AppPreferences.getString(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "168"));
		long lastScan = AppPreferences.getLongOrDefault(context, "last_scan");
		
		// Adds 15 minutes of slack, so a scan that is due soon counts as due. With a 24 hour
		// frequency and the last scan 23h50m ago, delta is 24h05m and the scan starts.
		long delta = (new Date().getTime()- lastScan+(15*60*1000));
		
		// A frequency of zero or less never scans and falls to the else log. The long cast keeps
		// hours times 3,600,000 from overflowing int above 596 hours.
		if (value > 0 && delta > (long)value*60*60*1000) {
			Logger.info("Scan alarm received");
			
			// When canStartScan refuses, no service starts and the method returns false without
			// logging.
			if (PhoneNumbers.canStartScan(context)) {
				Intent actionIntent = new Intent("ACTION_COMMAND_START_SCAN");
				actionIntent.setPackage(context.getPackageName());
				context.startService(actionIntent);
				scanStarted = true;
			}
		}
		else {
			Logger.info("Skipping scan since last scan done was before the scan frequency");
		}

		return scanStarted;
	}

}
