/*
 * Wraps the app's default SharedPreferences in static typed getters and setters. Each call binds
 * the preferences lazily from the application context on first use. Getters swallow any failure
 * and return the default, while the put and remove methods commit synchronously and catch nothing.
 * The single-argument getters take their default from per-type tables: listed boolean keys default
 * to true and others to false, ints and longs to 0, and strings to the table entry or an empty
 * string.
 */
package com.obdator.engine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class EnginePrefs {

    /**
     * Both numeric tables are empty, so defaultInt and defaultLong always yield 0.
     */
    private static final Map<String, Integer> intDefaults = Collections.unmodifiableMap(new HashMap<String, Integer>());

    private static final Map<String, Long> longDefaults = Collections.unmodifiableMap(new HashMap<String, Long>());

    private static final Map<String, String> stringDefaults = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("PREF_DEFINITIONS_FILE_VERSION", "1");
    }});

    /**
     * Keys listed here default to true in getBoolean(context, key); every other key defaults to
     * false.
     */
    private static final Set<String> booleanKeys = Collections.unmodifiableSet(new HashSet<String>() {{
        add("PREF_LOST_DEVICE_WATCH_SIMCARD");
        add("PREF_ACTIVE_PROTECTION_MASTER_SWITCH");
        add("PREF_USE_CLOUD_BASED_SCANNING");
    }});

    /**
     * Bound once and then reused, whatever context is passed on later calls.
     */
    private static SharedPreferences prefs = null;

    private static void initPrefs(Context context) {
        // A null context leaves prefs unbound, so the following access fails and getters fall back
        // to their default.
        if (context != null && prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    private static boolean isBooleanKey(String key) {
        return booleanKeys.contains(key);
    }

    private static int defaultInt(String key) {
        Integer val = intDefaults.get(key);
        // Unboxes the table entry, or 0 when the key is absent.
        return val == null ? 0 : val;
    }

    private static long defaultLong(String key) {
        Long val = longDefaults.get(key);
        return val == null ? 0 : val;
    }

    private static String defaultString(String key) {
        String val = stringDefaults.get(key);
        return val == null ? "" : val;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            initPrefs(context);
            // A ClassCastException, thrown when the key holds another type, also lands in the
            // catch and returns defaultValue.
            return prefs.getBoolean(key, defaultValue);
        }
        catch (Exception e) {}
        return defaultValue;
    }

    public static boolean getBoolean(Context context, String key) {
        // For example, PREF_USE_CLOUD_BASED_SCANNING reads as true until false is stored.
        return getBoolean(context, key, isBooleanKey(key));
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        initPrefs(context);
        // commit() writes on the calling thread before returning, so a following read sees the
        // value.
        prefs.edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            initPrefs(context);
            return prefs.getInt(key, defaultValue);
        }
        catch (Exception e) {}
        return defaultValue;
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, defaultInt(key));
    }

    public static void putInt2(Context context, String key, int value) {
        initPrefs(context);
        prefs.edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        try {
            initPrefs(context);
            return prefs.getLong(key, defaultValue);
        }
        catch (Exception e) {}
        return defaultValue;
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, defaultLong(key));
    }

    public static void putLong2(Context context, String key, long value) {
        initPrefs(context);
        prefs.edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            initPrefs(context);
            return prefs.getString(key, defaultValue);
        }
        catch (Exception e) {}
        return defaultValue;
    }

    public static String getString(Context context, String key) {
        return getString(context, key, defaultString(key));
    }

    public static void putString2(Context context, String key, String value) {
        initPrefs(context);
        prefs.edit().putString(key, value).commit();
    }

    public static void remove2(Context context, String key) {
        initPrefs(context);
        prefs.edit().remove(key).commit();
    }
}
