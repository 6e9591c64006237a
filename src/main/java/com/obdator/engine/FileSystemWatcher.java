package com.obdator.engine;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the download directories of the device's storage for new files,
 * and schedules a file scan on them.
 */
class FileSystemWatcher {

    // Hash of current timers, so we can redefer if needed
    private static final Hashtable<String, Timer> pendingTimers = new Hashtable<String, Timer>();


    /**
     * One observer per watched directory. Event paths are relative to it, so they are joined to
     * its path.
     */
    private class PathObserver extends FileObserver {
        final String path;

        public PathObserver(String path) {
            super(path);
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }

        @Override
        public void onEvent(int event, String path) {
            if (path != null) {
                // For example, watching "/sdcard/Download" with event path "a.apk" gives
                // "/sdcard/Download/a.apk", the key used in pendingTimers.
                final String filePath = getPath() + "/" + path;

                // if the file was modified
                if ((event & FileObserver.MODIFY) != 0) {
                    // A write in progress cancels the pending scan. The next CLOSE_WRITE then
                    // restarts the two-second wait.
                    synchronized(pendingTimers) {
                        // if we had a waiting scan timer
                        if (pendingTimers.containsKey(filePath)) {
                            // cancel it
                            pendingTimers.get(filePath).cancel();
                            pendingTimers.remove(filePath);
                        }
                    }
                }

                if (((event & FileObserver.CLOSE_WRITE) != 0) || ((event & FileObserver.MOVED_TO) != 0)) {
                    //Send Event
                    MonitorIntents.sendFileDownloaded(context, filePath);
                    // The download event is sent for every file, but already-quarantined files get
                    // no scan timer.
                    if (FileQuarantine.getQuarantined(context.getApplicationContext(), filePath) == null) {
                        final Timer t = new Timer();
                        synchronized(pendingTimers) {
                            final Timer previous = pendingTimers.put(filePath, t);
                            if (previous != null) {
                                previous.cancel();
                            }
                        }
                        final long delay = 1000 * 2; // 2 seconds
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized(pendingTimers) {
                                    // Removed before scanning, so a MODIFY arriving during the
                                    // scan finds nothing to cancel.
                                    pendingTimers.remove(filePath);
                                }
                                t.cancel();
                                ScanTriggers.startFileScan(context, filePath);
                            }
                        }, delay);
                    }
                }

            }
        }
    }

    /**
     * Static, so all FileSystemWatcher instances share one observer set. start() or stop() on any
     * instance releases observers started by another.
     */
    private static ArrayList<PathObserver> observers = null;

    private final Context context;

    /**
     * Performs basic initialization.
     */
    public FileSystemWatcher(Context context) {
        this.context = context;
    }

    /**
     * Initializes the observers if they have not yet been initialized.
     * @return True if Observers were initialized, false if they were not.
     */
    public synchronized boolean start() {
        // be certain we start from a clean state
        releaseObservers();
        // After releaseObservers() the list is always null here, so this always rebuilds and
        // returns true.
        return initObservers();
    }

    /**
     * Closes the Observers referenced.
     */
    public synchronized void stop() {
        releaseObservers();
    }

    /**
     * Watches a File specified on the system for scannable events
     * @param path The file on the system to start monitoring
     */
    private void watchPath(File path) {
        // Directories that do not exist are skipped silently and are never watched, even if they
        // are created later.
        if (path.exists()) {
            final PathObserver o = new PathObserver(path.getAbsolutePath());
            o.startWatching();
            observers.add(o);
            Log2.logInfo("Starting FileSystem file observer, watching: " + path.getAbsolutePath());
        }
    }

    /**
     * Initializes the observers and returns true if initialized, false if they were not initialized.
     * @return true if Observers were initialized, false if they were not.
     */
    private boolean initObservers() {
        boolean initialized = false;
        if (observers == null) {
            observers = new ArrayList<PathObserver>();
            List<File> rootPaths = StorageUtils.findReadableStorageRoots();
            // Without detected root paths, only the public Downloads directory is watched.
            if (rootPaths.isEmpty()) {
                watchPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            } else {
                for (File rootPath : rootPaths) {
                    watchPath(new File(rootPath, Environment.DIRECTORY_DOWNLOADS));
                }
            }
            initialized = true;
        }
        return initialized;
    }

    private void releaseObservers() {
        if (observers != null) {
            Log2.logDebug("Freeing FileSystem file observer");
            for (int i = 0; i < observers.size(); ++i) {
                observers.get(i).stopWatching();
                observers.set(i, null);
            }
            observers = null;
        }
    }

}
