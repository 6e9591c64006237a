/*
 * Shows how long the device can stay idle before it locks, taken as the display timeout plus the
 * lock-after-sleep delay, next to a recommended maximum from app preferences. updateStatus reads
 * the settings and the preference whenever the activity is created or resumed, so changes made in
 * the settings screens opened by the two handlers appear on return. A green icon and a done button
 * appear only when the total is within the recommendation.
 */
package com.obdator.security.sme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.logging.Logger;

public class DeviceLockTimeRemediation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_lock_time_remediation);
		updateStatus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateStatus();
	}
	
	private void updateStatus() {
		Button doneButton = (Button) findViewById(R.id.done_button);
		// Display timeout
		int displayTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		// Lock after sleep time
		int deviceLockTimeout = Settings.Secure.getInt(getContentResolver(), "lock_screen_lock_after_timeout", 0);
		// Recommended device lock time (convert from seconds to ms)
		long recommendedLockTimeout = AppPreferences.getInt(this, "PREF_MAXIMUM_IDLE_TIME_BEFORE_LOCK", 0) * 1000;
		
		// Description
		String lockIntervalString = formatDuration(recommendedLockTimeout);
		((TextView)findViewById(R.id.description)).setText(getString(R.string.device_lock_timeout_too_long_desc, lockIntervalString));
		
		// Display timeout interval
		String displayTimeoutString = formatDuration(displayTimeout);
		((TextView)findViewById(R.id.display_timeout_current_interval)).setText(displayTimeoutString);

		// Device lock after sleep interval
		String deviceLockString = formatDuration(deviceLockTimeout);
		((TextView)findViewById(R.id.device_lock_after_sleep_current_interval)).setText(deviceLockString);

		// Device lock time 
		String deviceLockTotalString = formatDuration((long) displayTimeout + deviceLockTimeout);
		((TextView)findViewById(R.id.device_lock_total_interval)).setText(deviceLockTotalString);
		
		// Recommended device lock time
		((TextView)findViewById(R.id.target_device_lock_interval)).setText(lockIntervalString);

		// Set the appropriate icon
		ImageView statusImage = (ImageView) findViewById(R.id.lock_image_status);
		int icon;
		// The sum is widened to long before adding. Example: recommendation 300000, display 60000
		// and lock delay 5000 give a total of 65000, which passes, so the icon is green and the
		// done button shows.
		if (recommendedLockTimeout >= (long) displayTimeout + deviceLockTimeout) {
			icon = R.drawable.statusgreen_sm;
			doneButton.setVisibility(View.VISIBLE);
		} else {
			icon = R.drawable.statusyellow_sm;
			doneButton.setVisibility(View.GONE);
		}
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceLockTimeRemediation.this.finish();
			}
		});
		statusImage.setImageResource(icon);
	}
	
	/**
	 * Public with a single View parameter, the form android:onClick expects; a missing settings
	 * screen is logged instead of crashing.
	 */
	public void onShortenDisplayTimeout(View view) {
		Intent securityIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
		try {
			startActivity(securityIntent);
		} catch (ActivityNotFoundException e) {
			Logger.warn("Unable to start the display settings activity", e);
		}
	}
	
	public void onShortenLockAfterSleepTime(View view) {
		Intent securityIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		try {
			startActivity(securityIntent);
		} catch (ActivityNotFoundException e) {
			Logger.warn("Unable to start the security settings activity", e);
		}
	}

	/**
	 * Truncates to whole seconds and picks a string by range: 45000 ms gives 45 seconds, 60000 the
	 * singular minute, 90000 one minute plus 30, 300000 five minutes, 330000 five minutes plus 30;
	 * the /60*60 test detects whole minutes.
	 */
	private String formatDuration(long milliseconds) {
		long timeInSeconds = milliseconds / 1000;
		if (timeInSeconds < 60) {
			return getString(R.string.unit_in_seconds, timeInSeconds);
		} else if (timeInSeconds == 60) {
			return getString(R.string.unit_in_singular_minutes);
		} else if (timeInSeconds < 120) {
			return getString(R.string.unit_in_singular_minutes_plus_seconds, timeInSeconds - 60);
		} else if (timeInSeconds / 60 * 60 == timeInSeconds) {
			return getString(R.string.unit_in_plural_minutes, timeInSeconds / 60);
		} else {
			return getString(R.string.unit_in_plural_minutes_plus_seconds, timeInSeconds / 60, timeInSeconds % 60);
		}
	}
}
