package com.obdator.engine.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helper utilities
 */
final class PackageUtils {

    /**
     * Finds whether a package is an OS provided or OEM provided package.
     *
     * @param packageName Name of the package to search for.
     * @param context Context for the currently running application.
     * @return True if an application was found and is a system app, otherwise false.
     */
    static boolean isSystemApp(Context context, String packageName){
        // Unknown packages count as not system.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Finds the file path of an application.
     *
     * @param packageName Name of the package to search for.
     * @param context     Context for the currently running application.
     * @return The full file path for the application, or empty string if not found.
     */
    static String getApkPath(Context context, String packageName) {
        // Empty, not null, when the package is not installed.
        String apkPath = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
            apkPath = pkgInfo.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return apkPath;
    }

    static InputStream openStream(final String path) {
        // Open the file on a separate thread with a one-second timeout;
        // returns null if it could not be opened in time.
        final AtomicReference<Object> handoff = new AtomicReference<Object>();
        try{
            // invokeAll waits at most 1000 ms and cancels the task if it has not finished; get()
            // then throws and null is returned.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            List<Future<InputStream>> streams = executor.invokeAll(
                    Collections.singletonList(new Callable<InputStream>() {
                        @Override
                        public InputStream call() {
                            return openFile();
                        }
                        public InputStream openFile() {
                            InputStream stream = null;
                            try {
                                stream = new FileInputStream(path);
                            } catch (Exception ignored) {}
                            if (stream != null && !handoff.compareAndSet(null, stream)) {
                                try {
                                    stream.close();
                                } catch (IOException ignored) {}
                            }
                            return stream;
                        }
                    }), 1000, TimeUnit.MILLISECONDS);
            // A new executor is created on every call, so it is shut down here.
            executor.shutdownNow();
            return streams.size() > 0 ? streams.get(0).get() : null;
        } catch (Exception ignored) {
            Object opened = handoff.getAndSet(Boolean.TRUE);
            if (opened instanceof InputStream) {
                try {
                    ((InputStream) opened).close();
                } catch (IOException closeFailed) {
                }
            }
        }
        return null;
    }

    private static boolean isZipFile(String fname) {
        InputStream stream = null;
        try {
            stream = openStream(fname);
            if (stream != null){
                byte[] bytes = {0, 0};
                // ZIP archives, APKs included, start with the bytes P K. A short read counts as
                // not a ZIP.
                return stream.read(bytes, 0, 2) == 2
                    && bytes[0] == 0x50 && bytes[1] == 0x4b;
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (stream != null){
                    stream.close();
                }
            } catch (IOException ignore) {
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static String getArchivePackage(Context context, String fname) {
        try {
            // The ZIP check keeps the package manager away from files that cannot be archives. A
            // null PackageInfo throws and yields null.
            return isZipFile(fname)
                ? context.getPackageManager().getPackageArchiveInfo(
                    fname, 0).packageName
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean hasArchivePackage(Context context, String fname) {
        return getArchivePackage(context, fname) != null;
    }
}
