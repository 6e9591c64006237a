/*
 * Small string helpers for blank checks and path separators, plus a platform-level check.
 */
package com.obdator.engine.device;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class PathUtil {

    public static boolean isBlank(String text) {
        return text == null || text.length() < 1;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * Keeps the text after the last separator: "/data/log/a.txt" gives "a.txt". Null input, or
     * input with no separator, comes back unchanged.
     */
    public static String fileNameOf(String filePath) {
        return filePath != null && filePath.contains(File.separator)
                ? filePath.substring(filePath.lastIndexOf(File.separator) + 1)
                : filePath;
    }

    public static String withTrailingSeparator(String dir) {
        return dir != null && !dir.endsWith(File.separator) ? dir + File.separator : dir;
    }

    public static String withoutTrailingSeparator(String dir) {
        // Removes only one trailing separator, so "/data//" becomes "/data/".
        return dir != null && dir.endsWith(File.separator) ? dir.substring(0, dir.length() - 1) : dir;
    }

    public static boolean supportsNewApi(Context context) {
        // True only on API level 21 or later, and only when ContextGuard.check returns false for
        // the context.
        return Build.VERSION.SDK_INT >= 21 && !ContextGuard.check(context);
    }

}
