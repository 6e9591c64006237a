package com.obdator.engine.logging;

/*
* Log backend that doesn't do anything with log messages. It is useful for avoiding
* null checks on backend while accepting that messages won't be forwarded anywhere.
*/
public class NoOpLogger implements LogBackend {
    /**
     * One shared instance. It holds no state, so every logger can share it.
     */
    private static final NoOpLogger instance = new NoOpLogger();
    public static NoOpLogger getInstance() { return instance; }

    /**
     * Every method discards its arguments, including the throwable.
     */
    @Override public void error(final String tag, final String msg, Throwable t) { }
    @Override public void error(final String tag, final String msg) { }
    @Override public void warn(final String tag, final String msg, Throwable t) { }
    @Override public void warn(final String tag, final String msg) { }
    @Override public void info(final String tag, final String msg, Throwable t) { }
    @Override public void info(final String tag, final String msg) { }
    @Override public void debug(final String tag, final String msg, Throwable t) { }
    @Override public void debug(final String tag, final String msg) { }
    @Override public void verbose(final String tag, final String msg) { }
}
