/*
 * Contract for log outputs: each level takes a tag and a message, and every level except verbose
 * also has an overload with a Throwable.
 */
package com.obdator.engine.logging;

/**
 * Interface for all log providers (loggers) is defined here
 */
public interface LogBackend {
    void error(String tag, String msg, Throwable t);
    void error(String tag, String msg);
    void warn(String tag, String msg, Throwable t);
    void warn(String tag, String msg);
    void info(String tag, String msg, Throwable t);
    void info(String tag, String msg);
    void debug(String tag, String msg, Throwable t);
    void debug(String tag, String msg);
    void verbose(String tag, String msg);
}
