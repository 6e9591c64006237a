package com.obdator.engine.logging;

/**
 * Logger that forwards messages to a backend under a tag
 */
public interface Logger {

    /**
     * Set-method for logger backend
     * @param backend log implementation
     * @param tag log tag
     */
    void setBackend(final LogBackend backend, final String tag);

    /**
     * Each call goes to the current backend under the logger's tag. The Throwable overloads pass
     * it along with the message.
     */
    void error(final String msg, Throwable t);
    void error(final String msg);
    void warn(final String msg, Throwable t);
    void warn(final String msg);
    void info(final String msg, Throwable t);
    void info(final String msg);
    void debug(final String msg, Throwable t);
    void debug(final String msg);
    void verbose(final String msg);
}
