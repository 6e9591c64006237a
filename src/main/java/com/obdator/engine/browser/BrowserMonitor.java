package com.obdator.engine.browser;

/**
 * Start must be callable again after stop; the observer implementation handles repeats.
 */
public interface BrowserMonitor {
    public abstract void start();

    public abstract void stop();
}
