/*
 * Forwards each LogBackend call to android.util.Log at the matching level, passing the tag,
 * message and any Throwable unchanged.
 */
package com.obdator.engine.logging;

import android.util.Log;

public class AndroidLogBackend implements LogBackend {
    /**
     * Shared instance created when the class loads; callers can still construct their own.
     */
    private static final AndroidLogBackend instance = new AndroidLogBackend();

    @Override
    public void error(final String tag, final String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    @Override
    public void error(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void warn(final String tag, final String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    @Override
    public void warn(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void info(final String tag, final String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    @Override
    public void info(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void debug(final String tag, final String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    @Override
    public void debug(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    /**
     * LogBackend has no Throwable overload for verbose, so only the tag and message reach Log.v.
     */
    @Override
    public void verbose(final String tag, final String msg) {
        Log.v(tag, msg);
    }
}
