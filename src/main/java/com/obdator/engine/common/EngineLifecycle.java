/*
 * Keeps at most one lifecycle listener, attaches it to EngineReceiver when the engine starts and
 * detaches it when the engine stops. It also lets package code tell that listener the engine state
 * changed, and both notify paths make the same onEngineUpdate call.
 */
package com.obdator.engine.common;

import android.content.Context;

public final class EngineLifecycle {

    public interface EngineLifecycleListener extends EngineReceiver.EventListener {
        void onEngineUpdate(Context context);
    }

    /**
     * Shared by start, stop and both notify methods; it stays null until start runs, and stop does
     * not clear it.
     */
    private static EngineLifecycleListener listener = null;

    public static void stop(Context context) {
        // The listener is removed before reset so that it is off the list even though the receiver
        // instance is dropped afterwards.
        EngineReceiver.removeListener(listener);
        EngineReceiver.reset(context);
    }

    /**
     * A previous listener is removed from EngineReceiver when start replaces it.
     */
    public static void start(Context context, EngineLifecycleListener newListener) {
        // Activation runs before the listener swap, so the receiver is registered again on every
        // start.
        EngineReceiver.activate(context);
        if (listener != null) {
            EngineReceiver.removeListener(listener);
        }
        EngineReceiver.addListener(newListener);
        listener = newListener;
    }

    static void notifyForeground(Context context) {
        try {
            // Any exception is swallowed here, including the NullPointerException raised when no
            // listener has been started.
            listener.onEngineUpdate(context);
        }
        catch (Exception e) {}
    }

    static void notifyBackground(Context context) {
        try {
            listener.onEngineUpdate(context);
        }
        catch (Exception e) {}
    }
}
