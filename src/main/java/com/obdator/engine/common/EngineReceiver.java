/*
 * Receives system broadcasts, maps each action to a ReceiverEvent and fans the event out to a
 * synchronized list of listeners. A single lazily created instance is registered at runtime by
 * activate, which first drops any earlier registration. reset unregisters that instance and
 * discards it. On boot completion the receiver reflectively calls a static postBootAction(Context)
 * before notifying listeners, and a listener that throws is removed during dispatch.
 */
package com.obdator.engine.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class EngineReceiver extends BroadcastReceiver {

    public interface EventListener {
        void onEvent(Context context, ReceiverEvent event, Intent intent);
    }

    public enum ReceiverEvent {
        UNCLASSIFIED,
        BOOT_COMPLETED,
        MEDIA_MOUNTED,
        PACKAGE_ADDED,
        PACKAGE_REPLACED,
        PACKAGE_REMOVED,
        SCREEN_OFF,
        SCREEN_ON
    }

    private static EngineReceiver instance = null;
    /**
     * Guarded by its own monitor in add, remove and dispatch; listeners are called in the order
     * they were added.
     */
    private static final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

    public static void addListener(EventListener listener) {
        synchronized (listeners) {
            // indexOf compares with equals, so adding the same listener twice keeps a single
            // entry.
            if (listeners.indexOf(listener) < 0) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Actions not listed in classify, such as the connectivity changes this receiver also
            // registers for, reach listeners as UNCLASSIFIED together with the raw intent.
            ReceiverEvent event = classify(intent);
            
            // After boot, let ActiveProtectionService run its post-boot action if it is present.
            if (event == ReceiverEvent.BOOT_COMPLETED) {
                try {
                    final String classTag = "com.obdator.engine.ActiveProtectionService";
                    final String methodName = "postBootAction";
                    // Looks up a static method that takes a Context; invoke gets a null receiver
                    // because the method is static. A missing class or method is only logged, so
                    // dispatch still runs.
                    Method postBootAction = Class.forName(classTag).getMethod(methodName, Context.class);
                    postBootAction.invoke(null, context);
                }
                catch (Exception e) {
                    Log2.logError("Could not invoke ActiveProtectionService." + "postBootAction()");
                }
            }
            
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    try {
                        listeners.get(i).onEvent(context, event, intent);
                    }
                    catch (Exception e) {
                        Log2.logWarning("Bad event listener encountered", e);
                        // Removing at i and stepping i back keeps the index on the element that
                        // slid into slot i. With three listeners where the second throws, i goes
                        // from 1 back to 0, and then 1 now points at the former third listener.
                        listeners.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Checks seven framework actions and returns the first match; a null or unlisted action yields
     * UNCLASSIFIED.
     */
    private ReceiverEvent classify(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                return ReceiverEvent.BOOT_COMPLETED;
            }
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                return ReceiverEvent.MEDIA_MOUNTED;
            }
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                return ReceiverEvent.PACKAGE_ADDED;
            }
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                return ReceiverEvent.PACKAGE_REPLACED;
            }
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                return ReceiverEvent.PACKAGE_REMOVED;
            }
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                return ReceiverEvent.SCREEN_OFF;
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                return ReceiverEvent.SCREEN_ON;
            }
        }
        return ReceiverEvent.UNCLASSIFIED;
    }

    static void activate(Context context) {
        refresh(context);
    }

    static void reset(Context context) {
        unregisterOnly(context);
        // Discarding the instance means the next activate builds a fresh receiver with registered
        // set to false.
        instance = null;
    }

    private static void refresh(Context context) {
        // Unregistering first stops repeated activate calls from stacking registrations of the
        // same receiver.
        getInstance().unregisterSelf(context).registerSelf(context);
    }

    private static void unregisterOnly(Context context) {
        getInstance().unregisterSelf(context);
    }

    private static EngineReceiver getInstance() {
        if (instance == null) {
            instance = new EngineReceiver();
        }
        return instance;
    }

    /**
     * True from registerSelf until the next unregisterSelf, so unregisterReceiver runs only on a
     * registered receiver.
     */
    private boolean registered = false;

    private EngineReceiver unregisterSelf(Context context) {
        if (registered) {
            registered = false;
            // One unregisterReceiver call removes all three filter registrations made in
            // registerSelf.
            context.unregisterReceiver(this);
        }
        return this;
    }

    /**
     * Registers this receiver under three filters. Package broadcasts carry package: data, so that
     * filter needs the data scheme to match. Boot, media mounted and package added are classified
     * but not registered here.
     */
    private EngineReceiver registerSelf(Context context) {

        // register for screen on/off receiver
        IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, screenIntentFilter);

        // register for app replace/uninstall receiver
        IntentFilter appIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        appIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        appIntentFilter.addDataScheme("package");
        context.registerReceiver(this, appIntentFilter);

        // register for connection receiver
        IntentFilter connectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, connectionIntentFilter);

        registered = true;

        return this;
    }
}
