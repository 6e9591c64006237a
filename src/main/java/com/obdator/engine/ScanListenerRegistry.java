/*
 * Keeps a static list of ScanListener objects and passes scan events out to them; every add,
 * remove, clear and notify round holds the list's own lock. Each notify method calls one listener
 * method per entry and drops, after logging, any listener that throws, so that listener gets no
 * further events while the rest still do.
 */
package com.obdator.engine;

import java.util.ArrayList;

/** Registry of scan listeners. */
class ScanListenerRegistry {

    // List to store all the registered listeners
    private static final ArrayList<ScanListener> LISTENERS = new ArrayList<ScanListener>();

    /** Adds a listener that will be notified of such events as infections being found. */
    protected static void addListener(ScanListener listener) {
        synchronized (LISTENERS) {
            // Null is ignored, and a listener already present (by equals) is not added twice, so
            // each gets one call per event.
            if (listener != null && !LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    /** Removes a listener that will be notified of such events as infections being found. */
    protected static void removeListener(ScanListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    protected static void clearListeners() {
        synchronized (LISTENERS) {
            LISTENERS.clear();
        }
    }

    protected static void notifyFinished() {
        synchronized (LISTENERS) {
            // Callbacks run under the lock, so other threads adding or removing listeners wait
            // until the round finishes.
            for (int i = 0; i < LISTENERS.size(); i++) {
                try {
                    LISTENERS.get(i).onScanFinished();
                } catch (Exception e) {
                    Log2.info("Bad scanner listener encountered", e);
                    // After index i is removed the next listener shifts into slot i, and i-- makes
                    // the loop visit it. Example: with A, B, C where B throws, B is removed at 1
                    // and C, now at 1, is called next.
                    LISTENERS.remove(i);
                    i--;
                }
            }
        }
    }

    protected static void notifyCounts(int threats, int apps, int files) {
        synchronized (LISTENERS) {
            for (int i = 0; i < LISTENERS.size(); i++) {
                try {
                    // Arguments go out as files, apps, threats, the reverse of this method's
                    // parameter order.
                    LISTENERS.get(i).onScanProgress(files, apps, threats);
                } catch (Exception e) {
                    Log2.info("Bad scanner listener encountered", e);
                    LISTENERS.remove(i);
                    i--;
                }
            }
        }
    }

    protected static void notifyCanceled() {
        // Cancellation is reported as a status at 100 percent with a null message.
        notifyProgress(ScanListener.ScanPhase.ScanCanceled, 100, null);
    }

    protected static void notifyProgress(ScanListener.ScanPhase phase, int percentDone, String message) {
        synchronized (LISTENERS) {
            for (int i = 0; i < LISTENERS.size(); i++) {
                try {
                    LISTENERS.get(i).onScanStatus(phase, percentDone, message);
                } catch (Exception e) {
                    Log2.info("Bad scanner listener encountered", e);
                    LISTENERS.remove(i);
                    i--;
                }
            }
        }
    }

    protected static void notifyDetected(String filePath, boolean hasMetadata, String category) {
        synchronized (LISTENERS) {
            for (int i = 0; i < LISTENERS.size(); i++) {
                try {
                    LISTENERS.get(i).onItemScanned(filePath, hasMetadata, category);
                } catch (Exception e) {
                    Log2.info("Bad scanner listener encountered", e);
                    LISTENERS.remove(i);
                    i--;
                }
            }
        }
    }

    protected static void notifyNotDetected(String filePath, boolean hasMetadata, String category) {
        synchronized (LISTENERS) {
            for (int i = 0; i < LISTENERS.size(); i++) {
                try {
                    LISTENERS.get(i).onItemDetected(filePath, hasMetadata, category);
                } catch (Exception e) {
                    Log2.info("Bad scanner listener encountered", e);
                    LISTENERS.remove(i);
                    i--;
                }
            }
        }
    }
}
