/*
 * Wraps a LogBackend so callers log by level without passing a tag. Until setBackend supplies a
 * backend, messages go to NoOpLogger and are dropped. A null backend is replaced with NoOpLogger.
 * A null or empty tag falls back to the tag given at construction, or to LoggerLib if that was
 * also empty.
 */
package com.obdator.engine.logging;

import android.text.TextUtils;

/*
* Class to compose external logger backend (e.g. Android or Java Logger) with given log
* tag.
*/
public class SafeTaggedLogger implements Logger {
    private LogBackend backend = NoOpLogger.getInstance();
    private String defaultTag = "LoggerLib";
    /**
     * Field initializers run in order, so this copies the already-assigned default.
     */
    private String tag = this.defaultTag;

    public SafeTaggedLogger(String defaultTag) {
        // TextUtils.isEmpty accepts null, so both null and "" keep LoggerLib.
        if (!TextUtils.isEmpty(defaultTag)) {
            this.defaultTag = defaultTag;
            this.tag = defaultTag;
        }
    }

    @Override
    public void setBackend(final LogBackend backend, final String tag) {
        // Falls back to the constructor's tag, not to a tag set by an earlier setBackend call.
        String settingTag = TextUtils.isEmpty(tag) ? this.defaultTag : tag;
        this.backend = backend == null ? NoOpLogger.getInstance() : backend;
        this.tag = settingTag;
    }

    @Override
    public void error(final String msg, Throwable t) {
        backend.error(tag, msg, t);
    }

    @Override
    public void error(final String msg) {
        backend.error(tag, msg);
    }

    @Override
    public void warn(final String msg, Throwable t) {
        backend.warn(tag, msg, t);
    }

    @Override
    public void warn(final String msg) {
        backend.warn(tag, msg);
    }

    @Override
    public void info(final String msg, Throwable t) {
        backend.info(tag, msg, t);
    }

    @Override
    public void info(final String msg) {
        backend.info(tag, msg);
    }

    @Override
    public void debug(final String msg, Throwable t) {
        backend.debug(tag, msg, t);
    }

    @Override
    public void debug(final String msg) {
        backend.debug(tag, msg);
    }

    @Override
    public void verbose(final String msg) {
        backend.verbose(tag, msg);
    }
}
