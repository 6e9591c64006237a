/*
 * Path helpers for the storage scan: fileNameOf and isNetworkPath are thin checks, isSymbolicLink
 * tells whether a path's last component is a link, and findReadableStorageRoots builds the list of
 * roots to walk. Root discovery starts with the primary external storage directory. It then tries
 * a fixed list of known mount points, keeping each one that exists, is readable and does not
 * resolve inside primary storage.
 */
package com.obdator.engine;

import android.os.Environment;

import com.obdator.engine.device.PathUtil;
import com.obdator.engine.device.RootDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utility methods for finding paths on an Android device.
 */
final class StorageUtils extends RootDetector {

    /**
     * Computed once when the class loads, with a trailing separator, matching the candidate paths
     * that also end in a separator.
     */
    private static final String externalRoot = PathUtil.withTrailingSeparator(Environment.getExternalStorageDirectory().getPath());

    public static String fileNameOf(String path) {
        return PathUtil.fileNameOf(path);
    }

    public static boolean isNetworkPath(String filePath) {
        // A plain prefix test; filePath must not be null.
        return filePath.startsWith("/mnt/storage/network");
    }

    // This method returns true if the given file path
    // is not a real path but a symbolic link instead
    public static boolean isSymbolicLink(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null");
        }

        boolean symbolicLink = false;

        try {
            File fileInCanonicalDir;
            // Only the parent is made canonical, so links among the parent directories do not
            // count and only the last component decides. Example: if /sdcard resolves to
            // /storage/emulated/0, /sdcard/a becomes /storage/emulated/0/a, whose canonical and
            // absolute forms match unless a is itself a link.
            if (file.getParent() == null) {
                fileInCanonicalDir = file;
            } else {
                File canonicalDir = file.getParentFile().getCanonicalFile();
                fileInCanonicalDir = new File(canonicalDir, file.getName());
            }

            if (!fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
                symbolicLink = true;
            }
        } catch (NoSuchElementException e) {
            try {
                Log2.error("Apparently corrupted file: " + file.getAbsolutePath());
            }
            catch (Exception e1) {
                // This isn't a legit exception, so just ignore it...
            }
        }

        return symbolicLink;
    }

    public static List<File> findReadableStorageRoots() {
        return findStorageRoots(true, false);
    }

    private static List<File> findStorageRoots(boolean checkCanRead, boolean checkCanWrite) {
        // sdName is the external storage path plus a slash; sdPath is the same directory name
        // under /mnt.
        final String sdName = Environment.getExternalStorageDirectory().getPath().concat("/");
        final String sdPath = "/mnt/".concat(Environment.getExternalStorageDirectory().getName()).concat("/");
        final String searchPaths[] = new String[] {
                "/emmc/",
                "/mnt/".concat("external_sd/"),
                "/mnt/".concat("external1/"),
                "/mnt/".concat("extSdCard/"),
                sdPath,
                "/mnt/".concat("sdcard-ext/"),
                sdPath.concat("bpemmctest/"),
                sdPath.concat("external_sd/"),
                sdPath.concat("_ExternalSD/"),
                "/mnt/".concat("Removable/MicroSD/"),
                "/Removable/MicroSD/",
                sdName.concat("external_sd/"),
                sdName.concat("_ExternalSD/"),
                sdName.concat("sd/")
        };

        ArrayList<File> possiblePathList = new ArrayList<File>();

        final String primaryExternalPath = getExternalRoot();
        // Canonical form of primary storage with a trailing separator; if that lookup fails, the
        // fallback string stays as the prefix to compare against.
        String externalRoot = canonicalRoot(new File(primaryExternalPath), "///non-existing-path");
        final File primaryExternalStorage = new File(PathUtil.withoutTrailingSeparator(primaryExternalPath));
        if (primaryExternalStorage.exists()) {
            if ((!checkCanRead || primaryExternalStorage.canRead()) &&
                    (!checkCanWrite || primaryExternalStorage.canWrite())) {
                possiblePathList.add(primaryExternalStorage);
            }
        }

        for (String pathCandidate : searchPaths) {
            // Skips the candidate spelled exactly like primary storage, which was already added
            // above.
            if (pathCandidate.equals(primaryExternalPath)) {
                continue;
            }

            File item = new File(PathUtil.withoutTrailingSeparator(pathCandidate));
            if (item.exists()) {
                // A candidate whose canonical path cannot be found gets externalRoot back from
                // canonicalRoot and so fails the test below.
                String itemCanonicalPath = canonicalRoot(item, externalRoot);

                // Drops candidates that resolve into primary storage, such as aliases of it or
                // folders inside it, so the same files are not walked twice.
                if (!itemCanonicalPath.startsWith(externalRoot)) {
                    try {
                        if ((!checkCanRead || item.canRead()) &&
                                (!checkCanWrite || item.canWrite())) {
                            possiblePathList.add(item);
                        }
                    } catch (SecurityException ignored) {
                        // too bad, this location is not readable
                    }
                }
            }
        }

        return possiblePathList;
    }

    private static String getExternalRoot() {
        return externalRoot;
    }

    /**
     * Returns the canonical path of root with a trailing separator, or the given fallback
     * unchanged if canonicalization throws.
     */
    private static String canonicalRoot(File root, String externalRoot) {
        try {
            externalRoot = PathUtil.withTrailingSeparator(root.getCanonicalPath());
        } catch (Exception e) {
            Log2.info("Failed to get canonical path for storage root of " + root.getPath(), e);
        }
        return externalRoot;
    }
}
