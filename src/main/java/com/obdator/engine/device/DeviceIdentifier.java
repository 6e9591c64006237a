/*
 * Produces a lasting device id and a hardware serial string. resolveDeviceId returns the id saved
 * in the default shared preferences. Only when none is saved does it build one from the Android
 * id, the telephony ids or the serial from resolveSerial, then save it so later calls return the
 * same value. resolveSerial tries several system sources in turn, some through reflection.
 */
package com.obdator.engine.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

class DeviceIdentifier {

	private static final String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";

	/**
	 * Returns null when the reflective lookup fails or the value is made only of '0' characters.
	 */
	private static String readRilSerial() {
		try {
			final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			final Method method = systemPropertiesClass.getMethod("get", String.class);
			final String serial = (String) method.invoke(systemPropertiesClass, "ril.serialnumber");
			if (!isAllZeros(serial)) {
				return serial;
			}
		} catch (Exception ex) {
			// pass
		}
		return null;
	}

	/**
	 * Null and empty input both count as all zeros; "000" gives true, and "0010" gives false at
	 * its third character.
	 */
	private static boolean isAllZeros(String input) {
		boolean allZeros = true;
		if (input != null) {
			for (int i = 0; i < input.length(); ++i) {
				if (input.charAt(i) != '0') {
					allZeros = false;
					break;
				}
			}
		} else {
			allZeros = true;
		}

		return allZeros;
	}

	/**
	 * Each source is tried only while the key is still null or empty: the ril serial if the
	 * manufacturer contains "samsung", then Build.SERIAL, then ro.serialno, then the ril serial
	 * again if ro.serialno gave null. Failures are swallowed, so the result can be null.
	 */
	static String resolveSerial() {
		String serialKey = null;

		final String manufacturer = android.os.Build.MANUFACTURER;
		if (manufacturer != null && manufacturer.toLowerCase(Locale.getDefault()).contains("samsung")) {
			serialKey = readRilSerial();
		}

		if (isNullOrEmpty(serialKey)) {
			try {
				Class<?> klass = android.os.Build.class;
				Field f = klass.getField("SERIAL");
				serialKey = (String) f.get(null);
			} catch (Exception ex1) {
				//pass
			}
		}

		if (isNullOrEmpty(serialKey)) {
			try {
				final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
				final Method method = systemPropertiesClass.getMethod("get", String.class);
				serialKey = (String) method.invoke(systemPropertiesClass, "ro.serialno");

				if (serialKey == null) {
					serialKey = readRilSerial();
				}
			} catch (Exception ex2) {
				//pass
			}
		}
		return serialKey;
	}

	static String resolveDeviceId(Context context) {
		String deviceId = loadStoredId(context);
		if (isNullOrEmpty(deviceId)) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String serial = null;
			String imei = null;
			if (telephonyManager != null) {
				try {
					imei = telephonyManager.getDeviceId();
					serial = telephonyManager.getSimSerialNumber();
				} catch (SecurityException se) {
					serial = resolveSerial();
				}
			}
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// The high 64 bits come from the Android id's hash. The low 64 bits come from the IMEI
			// hash shifted left 32 and OR'd with the serial hash. Null parts are hashed as empty
			// strings.
			UUID deviceUuid = new UUID((androidId == null ? "" : androidId).hashCode(),
					((long) (imei == null ? "" : imei ).hashCode() << 32) | (serial == null ? "" : serial).hashCode());
			deviceId = deviceUuid.toString();
			String emptyUuid = "00000000-0000-0000-0000-000000000000";
			if (deviceId.equals(emptyUuid)) {
				deviceId = UUID.randomUUID().toString();
			}

			// Saving before returning keeps the id stable, because the next call finds it through
			// loadStoredId.
			storeId(context, deviceId);
		}
		return deviceId;
	}

	private static String loadStoredId(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getString(PREF_LICENSE_DEVICE_ID, "");
	}

	private static boolean isNullOrEmpty(String text) {
		return text == null || text.length() < 1;
	}

	static void storeId(Context context, String id) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(PREF_LICENSE_DEVICE_ID, id);
		// commit writes synchronously, so the id is stored by the time storeId returns.
		editor.commit();
	}
}
