/*
 * A single logger with a fixed tag, built once through the private constructor and shared through
 * getInstance.
 */
package com.obdator.engine.common;

import com.obdator.engine.logging.Logger;
import com.obdator.engine.logging.SafeTaggedLogger;

public final class WebrootSdkEngine extends SafeTaggedLogger {

    private static final Logger instance = new WebrootSdkEngine();

    private WebrootSdkEngine() {
        super("WebrootSdk");
    }

    public static Logger getInstance() {
        return instance;
    }
}
