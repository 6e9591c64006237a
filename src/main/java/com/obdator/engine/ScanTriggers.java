package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

class ScanTriggers {

    /** Start a scan initiated by a change to the file system at the given path. */
    protected static void startFileSystemScan(Context context, final String path) {
        // Only the application context goes to the thread, so a scan that outlives the caller
        // holds no Activity or Service context.
        final Context appContext = context.getApplicationContext();
        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Send out message indicating on-access file scanning has started
                MonitorIntents.sendScanStart(appContext, path);

                // The start message goes out before this try, so the finally sends a matching
                // complete message even when the scan throws.
                try {

                    // Call the scanDirectory method
                    ScanManager.scanDirectory(appContext, path);

                    // If we have detections, send them out to any listeners
                    if (MalwareFileStore.getFileMatchCount(appContext) > 0) {

                        // Grab the list of MalwareFoundItemFile objects
                        ArrayList<MalwareFoundItemFile> detections = new ArrayList<MalwareFoundItemFile>();
                        // The store is read by index and its entries are filtered by prefix: only
                        // matches whose file path begins with the scanned path are sent.
                        for (int i = 0; i < MalwareFileStore.getFileMatchCount(appContext); i++) {
                            MalwareFoundItemFile match = MalwareFileStore.getFileMatchAt(appContext, i);

                            // If the path of the malware we found matches the one passed in,
                            // add it to the list of detections
                            if (match.getFilePath().startsWith(path)) {
                                detections.add(match);
                            }
                        }

                        // Send out the detections
                        int numDetections = detections.size();
                        // With no matching entries nothing is sent, though the start and complete
                        // messages still go out.
                        if (numDetections > 0) {
                            MonitorIntents.sendDetection(appContext, detections.toArray(new MalwareFoundItemFile[numDetections]));
                        }
                    }
                }

                catch (Exception e) {
                    Log2.info("startFileSystemScan: Background def update of " +
                            "empty defs failed - unable to scan with empty defs", e);
                }

                finally {
                    // Send out message indicating on-access file scanning has completed
                    MonitorIntents.sendScanComplete(appContext, path);
                }
            }
        });
        scanThread.start();
    }


    /** Start a scan initiated by the execution shield. */
    protected static void executionShieldScan(Context context, final String packageName) {
        // A null package name sends no messages at all.
        if (packageName != null) {
            MonitorIntents.sendEsAppStarted(context, packageName);
            Log2.debug("Execution shield scanning: " + packageName);

            Object threatItem;

            // This runs on the caller's thread. There is no catch, so a scan exception reaches the
            // caller, but the finally still sends the completion message first.
            try {
                MonitorIntents.sendEsScanStart(context, packageName);

                // Check with the ignore list
                if (!IgnoreList.isIgnored(context, packageName)) {

                    // Actually perform the scan
                    threatItem = ScanManager.scanPackage(context, ScanManager.ScanType.SYNC_ES, packageName, null);

                    // If it was found to be malicious
                    if (threatItem != null) {
                        // Grab the app label
                        String appLabel;
                        PackageManager pm = context.getPackageManager();
                        try {
                            // getApplicationLabel returns a CharSequence that may not be a String;
                            // a failed cast falls back to the package name, as an unknown package
                            // does.
                            appLabel = (String) pm.getApplicationLabel(pm.getPackageInfo(packageName, 0).applicationInfo);
                        } catch (PackageManager.NameNotFoundException e) {
                            appLabel = packageName;
                        } catch (ClassCastException e) {
                            appLabel = packageName;
                        }

                        // Grab the latest match item by package
                        InstalledAppItem match = MalwareAppStore.getAppMatchByPackage(context, packageName);

                        // If it is != null, send out the malware
                        // intent to all registered listeners
                        if (match != null) {
                            // A detection is sent only when the scan result is non-null and the
                            // store also holds a match for the package.
                            MonitorIntents.sendEsDetection(context, packageName, appLabel, match.getDefMetadata(context));
                        }
                    }
                }

                // If this app has been ignored
                else {
                    Log2.debug("Execution shield ignored: " + packageName);
                }
            }

            finally {
                MonitorIntents.sendEsScanComplete(context, packageName);
                Log2.debug("Execution shield scanning complete: " + packageName);
            }
        }
    }


    /** Start a scan initiated by the installed apps shield. */
    protected static void startPackageScan(Context context, String packageName) {
        new PackageScanThread(context, packageName).start();
    }


    /** Scans a single installed package in the background. */
    private static class PackageScanThread extends Thread {

        final String packageName;
        final Context appContext;

        public PackageScanThread(Context context, String packageName) {
            this.appContext = context.getApplicationContext();
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // Grab the app label
            String appLabel = packageName;
            try {
                PackageManager pm = appContext.getPackageManager();
                // The label is resolved before the start message, so start, detection and complete
                // messages all carry the same label, or the package name if the lookup fails.
                appLabel = (String) pm.getApplicationLabel(pm.getPackageInfo(packageName, 0).applicationInfo);
            }

            catch (PackageManager.NameNotFoundException e) {
                // This is ok
            }
            catch (ClassCastException e) {
                // This is ok
            }

            // Send the scan started message
            MonitorIntents.sendIsScanStart(appContext, packageName, appLabel);

            Object threatItem;

            // Exceptions are logged, not rethrown, so the thread ends normally and the finally
            // always sends the completion message.
            try {
                // Perform the scan
                threatItem = ScanManager.scanPackage(appContext, ScanManager.ScanType.SYNC_IS, packageName, null);

                // If it was found to be malicious
                if (threatItem != null) {
                    // Grab the latest match item by package
                    InstalledAppItem match = MalwareAppStore.getAppMatchByPackage(appContext, packageName);

                    // If it is != null, send out the malware
                    // intent to all registered listeners
                    if (match != null) {
                        MonitorIntents.sendIsDetection(appContext, packageName, appLabel, match.getDefMetadata(appContext));
                    }
                }
            }

            catch (Exception e) {
                Log2.info("PackageScannerReceiver: Background def update of " +
                        "empty defs failed - unable to scan with empty defs", e);
            }

            finally {
                // Alert everyone that the scan for that
                // package has finished
                MonitorIntents.sendIsScanComplete(appContext, packageName, appLabel);

                ProtectionService.isProtectionActive(appContext);
            }
        }
    }


    /** Start a scan of a single file. */
    protected static void startFileScan(Context context, String fileName) {
        new ScanFileThread(context, fileName).start();
    }


    /** Scans a single file in the background. */
    private static class ScanFileThread extends Thread {

        private final String filePath;
        private final Context appContext;

        public ScanFileThread(Context context, String path) {
            this.appContext = context.getApplicationContext();
            this.filePath = path;
        }

        @Override
        public void run() {
            try {
                // Send out message indicating on-access file scanning has started
                MonitorIntents.sendScanStart(appContext, filePath);

                // A path already in the store is not scanned again; the return still passes
                // through the finally, so the complete message is sent.
                if (MalwareFileStore.getFileMatchByPath(appContext, filePath) != null) {
                    Log2.verbose("Skipping scan, file already detected");
                    return;
                }

                Log2.info("Scanning file: " + filePath);

                // Call the scanPath method
                Object result = ScanManager.scanPath(appContext, ScanManager.ScanType.SYNC_FSS, filePath, null);

                // A non-null result means a threat was detected
                if (result != null) {
                    // The detection is read back from the store, not taken from the scan result;
                    // if the store has no entry for the path, nothing is sent.
                    MalwareFoundItemFile[] detections = { MalwareFileStore.getFileMatchByPath(appContext, filePath) };

                    // Send it out to any listeners
                    if (detections[0] != null) {
                        MonitorIntents.sendDetection(appContext, detections);
                    }
                }

            } catch (Exception e) {
                Log2.info("ScanFileRunnable: Background def update of " +
                        "empty defs failed - unable to scan with empty defs", e);
            } finally {
                // Send out message indicating on-access file scanning has completed
                MonitorIntents.sendScanComplete(appContext, filePath);
            }
        }
    }
}
