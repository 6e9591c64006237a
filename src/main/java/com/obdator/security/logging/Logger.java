package com.obdator.security.logging;

import android.util.Log;

/**
 * Static log facade of the app's classes. Each call goes to android.util.Log under the given tag
 * (or the app's tag), and calls below the level set with setLevel are dropped.
 */
public final class Logger {

    public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    private static final String TAG = "Security";
    private static volatile LogLevel level = LogLevel.VERBOSE;

    private Logger() {}

    public static void setLevel(LogLevel newLevel) { level = newLevel; }

    private static boolean isOn(LogLevel wanted) { return wanted.ordinal() >= level.ordinal(); }

    public static void verbose(String msg) { verbose(TAG, msg); }
    public static void verbose(String msg, Throwable t) { if (isOn(LogLevel.VERBOSE)) Log.v(TAG, msg, t); }
    public static void verbose(String tag, String msg) { if (isOn(LogLevel.VERBOSE)) Log.v(tag, msg); }

    public static void debug(String msg) { debug(TAG, msg); }
    public static void debug(String tag, String msg) { if (isOn(LogLevel.DEBUG)) Log.d(tag, msg); }
    public static void debug(String tag, String msg, Throwable t) { if (isOn(LogLevel.DEBUG)) Log.d(tag, msg, t); }

    public static void info(String msg) { info(TAG, msg); }
    public static void info(String msg, Throwable t) { if (isOn(LogLevel.INFO)) Log.i(TAG, msg, t); }
    public static void info(String tag, String msg) { if (isOn(LogLevel.INFO)) Log.i(tag, msg); }

    public static void warn(String msg, Throwable t) { warn(TAG, msg, t); }
    public static void warn(String tag, String msg) { if (isOn(LogLevel.WARN)) Log.w(tag, msg); }
    public static void warn(String tag, String msg, Throwable t) { if (isOn(LogLevel.WARN)) Log.w(tag, msg, t); }

    public static void error(String msg) { error(TAG, msg); }
    public static void error(String msg, Throwable t) { error(TAG, msg, t); }
    public static void error(String tag, String msg) { if (isOn(LogLevel.ERROR)) Log.e(tag, msg); }
    public static void error(String tag, String msg, Throwable t) { if (isOn(LogLevel.ERROR)) Log.e(tag, msg, t); }
}
