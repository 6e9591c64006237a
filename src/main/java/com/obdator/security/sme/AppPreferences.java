/*
 * Wraps the application's default SharedPreferences in static typed getters and setters, with
 * per-key fallback values kept in four fixed tables. Every method first calls ensurePrefs, which
 * caches one SharedPreferences instance for the whole process, so the first call needs a non-null
 * Context. Getters swallow any exception and return the supplied default, while setters commit
 * synchronously and let failures propagate. The OrDefault getters and the IfChanged setters
 * consult the tables, and the audit helpers store set sizes and separator-joined keys under fixed
 * audit keys.
 */
package com.obdator.security.sme;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdator.security.authentication.LoginManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AppPreferences {
	public static final String PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY = "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY";
	public static final String PREF_ONGOING_NOTIFICATION = "PREF_ONGOING_NOTIFICATION";
	public static final String PREF_LOST_DEVICE_PROTECTION_NEVER_ENABLED = "PREF_LOST_DEVICE_PROTECTION_NEVER_ENABLED";
	public static final String PREF_LOST_DEVICE_WATCH_SIMCARD = "PREF_LOST_DEVICE_WATCH_SIMCARD";
	public static final String PREF_CALL_BLOCKING_ENABLED = "PREF_CALL_BLOCKING_ENABLED";
	public static final String PREF_ORDER_NOTIFICATION_TYPE = "PREF_ORDER_NOTIFICATION_TYPE";
	public static final String PREF_MOBILE_PORTAL_USE_SSL = "PREF_MOBILE_PORTAL_USE_SSL";
	public static final String PREF_ALARM_HOUR = "PREF_ALARM_HOUR";
	public static final String PREF_MUGSHOT_AFTER_NUM_FAILED_ATTEMPTS = "PREF_MUGSHOT_AFTER_NUM_FAILED_ATTEMPTS";
	public static final String PREF_MASTER_PASSWORD_IS_PRIMARY = "PREF_MASTER_PASSWORD_IS_PRIMARY";
	public static final String PREF_MOBILE_PORTAL_POLICY_APPLIED = "PREF_MOBILE_PORTAL_POLICY_APPLIED";

	public static final String PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS = "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS";

	public static final String PREF_ALTERNATIVE_PROTECTION_METHOD = "PREF_ALTERNATIVE_PROTECTION_METHOD";
	public static final String PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS = "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS";
	public static final String PREF_PASSWORD_QUALITY = "PREF_PASSWORD_QUALITY";

	/**
	 * Fallbacks for getIntOrDefault and putIntIfChanged; an unset PREF_ALARM_HOUR reads as -1,
	 * while any key not listed here reads as 0.
	 */
	private static final Map<String, Integer> defaultIntPrefs = Collections.unmodifiableMap(new HashMap<String, Integer>(){{
		put(PREF_ORDER_NOTIFICATION_TYPE, 1);
		put(PREF_ALARM_HOUR, -1);
		put(PREF_PASSWORD_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
	}});

	/**
	 * Holds no entries, so getLongOrDefault returns 0 for every key until a value is stored.
	 */
	private static final Map<String, Long> defaultLongPrefs = Collections.unmodifiableMap(new HashMap<String, Long>(){{
	}});

	/**
	 * Numeric settings are kept as strings here, so getIntFromString turns an unset scan frequency
	 * into 168 and an unset failed-attempt count into 3.
	 */
	private static final Map<String, String> defaultStringPrefs = Collections.unmodifiableMap(new HashMap<String, String>(){{
		put("eula", "EULA is missing");
		put(PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY, "168");
		put(PREF_ALTERNATIVE_PROTECTION_METHOD, LoginManager.ProtectionType.None.name());
		put(PREF_MUGSHOT_AFTER_NUM_FAILED_ATTEMPTS, "3");
	}});

	/**
	 * Membership alone is the default: a listed key defaults to true and any other key to false,
	 * in both getBooleanOrDefault and setBooleanDefaultIfAbsent.
	 */
	private static final Set<String> defaultBooleanPrefs = Collections.unmodifiableSet(new HashSet<String>(){{
		add(PREF_ONGOING_NOTIFICATION);
		add(PREF_LOST_DEVICE_PROTECTION_NEVER_ENABLED);
		add(PREF_LOST_DEVICE_WATCH_SIMCARD);
		add(PREF_CALL_BLOCKING_ENABLED);
		add(PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS);
		add(PREF_MOBILE_PORTAL_USE_SSL);
		add(PREF_MASTER_PASSWORD_IS_PRIMARY);
		add(PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS);
	}});
	/**
	 * Shared cache filled by ensurePrefs; it stays null until a call arrives with a non-null
	 * Context.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Writes one audit result in a single editor commit: the total as given, each category count
	 * taken from its set's size, each set joined by joinKeys, and the current time in epoch
	 * milliseconds. Every set must be non-null, because size() is called on it before joinKeys
	 * runs.
	 */
	public static void saveAuditSummary(Context context, int count_total,
										HashSet<String> keepMessages, HashSet<String> keepMoney,
										HashSet<String> keepIdentity, HashSet<String> keepLocation) {
		ensurePrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PREF_SETTINGS_AUDIT_COUNT_TOTAL", count_total);
		editor.putInt("PREF_SETTINGS_AUDIT_COUNT_MESSAGES", keepMessages.size());
		editor.putInt("PREF_SETTINGS_AUDIT_COUNT_MONEY", keepMoney.size());
		editor.putInt("PREF_SETTINGS_AUDIT_COUNT_IDENTITY", keepIdentity.size());
		editor.putInt("PREF_SETTINGS_AUDIT_COUNT_LOCATION", keepLocation.size());
		editor.putString("PREF_SETTINGS_AUDIT_KEEP_MESSAGES", joinKeys(keepMessages));
		editor.putString("PREF_SETTINGS_AUDIT_KEEP_MONEY", joinKeys(keepMoney));
		editor.putString("PREF_SETTINGS_AUDIT_KEEP_IDENTITY", joinKeys(keepIdentity));
		editor.putString("PREF_SETTINGS_AUDIT_KEEP_LOCATION", joinKeys(keepLocation));
		editor.putLong("PREF_SETTINGS_AUDIT_LAST_SCAN", new Date().getTime());
		editor.commit();
	}

	public static int getAuditCountMessages(Context context) { return getInt(context,"PREF_SETTINGS_AUDIT_COUNT_MESSAGES",0); }

	public static int getAuditCountMoney(Context context) { return getInt(context,"PREF_SETTINGS_AUDIT_COUNT_MONEY",0); }

	public static int getAuditCountIdentity(Context context) { return getInt(context,"PREF_SETTINGS_AUDIT_COUNT_IDENTITY",0); }

	public static int getAuditCountLocation(Context context) { return getInt(context,"PREF_SETTINGS_AUDIT_COUNT_LOCATION",0); }

	/**
	 * An absent key reads as the empty string, and String.split on it yields a one-element array
	 * holding an empty string, not an empty array.
	 */
	public static String[] getAuditKeepMessages(Context context) { return splitKeys(getString(context,"PREF_SETTINGS_AUDIT_KEEP_MESSAGES","")); }

	public static String[] getAuditKeepMoney(Context context) { return splitKeys(getString(context,"PREF_SETTINGS_AUDIT_KEEP_MONEY","")); }

	public static String[] getAuditKeepIdentity(Context context) { return splitKeys(getString(context,"PREF_SETTINGS_AUDIT_KEEP_IDENTITY","")); }

	public static String[] getAuditKeepLocation(Context context) { return splitKeys(getString(context,"PREF_SETTINGS_AUDIT_KEEP_LOCATION","")); }

	/**
	 * Joins members with the literal separator +-+, e.g. {a, b} becomes a+-+b. The order follows
	 * HashSet iteration, not insertion order. Null or empty input yields the empty string, and an
	 * empty first member leaves the builder empty, so no separator precedes the next member.
	 */
	public static String joinKeys(final HashSet<String> privacyKeep) {
		final StringBuilder sb = new StringBuilder();
		if (privacyKeep!=null) for(final String s:privacyKeep) {
			if(sb.length()>0) {
				sb.append("+-+");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * \Q...\E quotes the separator so that its plus signs match literally rather than as regex
	 * quantifiers. String.split drops trailing empty parts, and a member that itself contains +-+
	 * comes back as several parts.
	 */
	public static String[] splitKeys(final String s) {
		return s.split("\\Q+-+\\E");
	}

	/**
	 * Uses the application context, so every caller shares one default preferences file. Once set,
	 * the cache is never replaced; with a null Context and an empty cache, prefs stays null and
	 * the setters throw NullPointerException.
	 */
	private static void ensurePrefs(final Context context) {
		if (context != null && prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
	}

	private static boolean hasBooleanDefault(final String pref) {
		return defaultBooleanPrefs.contains(pref);
	}

	private static int getIntDefault(final String pref) {
		final Integer value = defaultIntPrefs.get(pref);
		return value == null ? 0 : value.intValue();
	}

	private static long getLongDefault(final String pref) {
		final Long value = defaultLongPrefs.get(pref);
		return value == null ? 0 : value.longValue();
	}

	private static String getStringDefault(final String pref) {
		final String value = defaultStringPrefs.get(pref);
		return value == null ? "" : value;
	}

	/**
	 * Any exception is swallowed and the caller's default returned. This covers the
	 * ClassCastException SharedPreferences throws when the key holds another type, and the
	 * NullPointerException when no cache exists.
	 */
	public static boolean getBoolean(final Context context, final String pref, final boolean defaultValue) {
		boolean result = defaultValue;
		try {
			ensurePrefs(context);
			result = prefs.getBoolean(pref, defaultValue);
		} catch (Exception e) { /* ignore */ }
		return result;
	}

	/**
	 * E.g. an unset PREF_CALL_BLOCKING_ENABLED reads true, while an unset
	 * PREF_MOBILE_PORTAL_POLICY_APPLIED reads false.
	 */
	public static boolean getBooleanOrDefault(final Context context, final String pref) {
		return getBoolean(context, pref, hasBooleanDefault(pref));
	}

	public static void putBoolean(final Context context, final String pref, final boolean value) {
		ensurePrefs(context);
		prefs.edit().putBoolean(pref, value).commit();
	}

	/** @return whether changed from previous value */
	public static boolean putBooleanIfChanged(final Context context, final String pref, final boolean value) {
		boolean changed = false;
		ensurePrefs(context);
		if (!prefs.getAll().containsKey(pref)
				|| prefs.getBoolean(pref, false) != value) {
			prefs.edit().putBoolean(pref, value).commit();
			changed = true;
		}
		return changed;
	}

	public static int getInt(final Context context, final String pref, final int defaultValue) {
		int result = defaultValue;
		try {
			ensurePrefs(context);
			result = prefs.getInt(pref, defaultValue);
		} catch (Exception e) { /* ignore */ }
		return result;
	}

	public static int getIntOrDefault(final Context context, final String pref) {
		return getInt(context, pref, getIntDefault(pref));
	}

	public static void putInt(final Context context, final String pref, final int value) {
		ensurePrefs(context);
		prefs.edit().putInt(pref, value).commit();
	}

	/** @return whether changed from previous value */
	public static boolean putIntIfChanged(final Context context, final String pref, final int value) {
		boolean changed = true;
		ensurePrefs(context);
		if (!prefs.getAll().containsKey(pref)
				|| prefs.getInt(pref, getIntDefault(pref)) != value) {
			prefs.edit().putInt(pref, value).commit();
		} else {
			changed = false;
		}
		return changed;
	}

	public static long getLong(final Context context, final String pref, final long defaultValue) {
		long result = defaultValue;
		try {
			ensurePrefs(context);
			result = prefs.getLong(pref, defaultValue);
		} catch (Exception e) { /* ignore */ }
		return result;
	}

	public static long getLongOrDefault(final Context context, final String pref) {
		return getLong(context, pref, getLongDefault(pref));
	}

	public static void putLong(final Context context, final String pref, final long value) {
		ensurePrefs(context);
		prefs.edit().putLong(pref, value).commit();
	}

	public static String getString(final Context context, final String pref, final String defaultValue) {
		String result = defaultValue;
		try {
			ensurePrefs(context);
			result = prefs.getString(pref, defaultValue);
		} catch (Exception e) { /* ignore */ }
		return result;
	}

	public static String getStringOrDefault(final Context context, final String pref) {
		return getString(context, pref, getStringDefault(pref));
	}

	/**
	 * Parses the string, with its table default, as a decimal int; a stored "abc" or a key with no
	 * string default gives 0.
	 */
	public static int getIntFromString(final Context context, final String pref) {
		int result = 0;
		final String value = getString(context, pref, getStringDefault(pref));
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) { /* ignore */ }
		}
		return result;
	}

	public static void putString(final Context context, final String pref, final String value) {
		ensurePrefs(context);
		prefs.edit().putString(pref, value).commit();
	}

	/** @return whether changed from previous value */
	public static boolean putStringIfChanged(final Context context, final String pref, final String value) {
		boolean changed;
		ensurePrefs(context);
		if (!prefs.getAll().containsKey(pref)
				|| !value.equals(prefs.getString(pref, getStringDefault(pref)))) {
			prefs.edit().putString(pref, value).commit();
			changed = true;
		} else {
			changed = false;
		}
		return changed;
	}

	public static void removePref(final Context context, final String pref) {
		ensurePrefs(context);
		prefs.edit().remove(pref).commit();
	}

	public static boolean hasPref(final Context context, final String pref) {
		ensurePrefs(context);
		return prefs.contains(pref);
	}

	/**
	 * Seeds only an absent key; an existing value, even false, is left as it is.
	 */
	public static void setBooleanDefaultIfAbsent(final Context context, final String pref) {
		if (!hasPref(context, pref)) {
			putBoolean(context, pref, defaultBooleanPrefs.contains(pref));
		}
	}

	/**
	 * Seeds an absent key with its table value, or with the empty string for unlisted keys; e.g.
	 * an unset scan frequency becomes "168".
	 */
	public static void setStringDefaultIfAbsent(final Context context, final String pref) {
		if (!hasPref(context, pref)) {
			putString(context, pref, defaultStringPrefs.containsKey(pref) ? defaultStringPrefs.get(pref) : "");
		}
	}
}
