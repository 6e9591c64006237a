package com.obdator.engine;

import android.content.Context;

import com.obdator.engine.common.EnginePrefs;

/**
 * Lost-device settings, read from the app's default preferences.
 */
public class LostDeviceSettings {

	public static boolean isLostPhoneShielded(Context context) {
		return EnginePrefs.getBoolean(context, "PREF_SHIELDS_LOST_PHONE");
	}

	/**
	 * Defaults to true.
	 */
	public static boolean isSimCardWatchEnabled(Context context) {
		return EnginePrefs.getBoolean(context, "PREF_LOST_DEVICE_WATCH_SIMCARD");
	}
}
