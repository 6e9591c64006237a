package com.obdator.engine.monitor;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

final class ProcessScanner {
  public static String findTopInstalledPackage(final Context context) {
    String top = null;
    int topPriority = Integer.MAX_VALUE;
    for (final Map.Entry<Integer, String> entry : listProcessPackages().entrySet()) {
      final int priority = entry.getKey();
      if (priority < topPriority && isInstalled(context, entry.getValue())) {
        topPriority = entry.getKey();
        top = entry.getValue();
      }
    }
    // The lowest oom_score wins, but only at 100 or below. With scores 50 and 300 the score-50
    // package is returned; with only 300, or no processes at all, the result is null.
    return topPriority <= 100 ? top : null;
  }

  private static boolean isInstalled(final Context context, final String packageName) {
    boolean installed = false;
    try {
      // Names not installed throw NameNotFoundException, which drops command lines that are not
      // package names.
      installed = context.getPackageManager().getPackageInfo(packageName, 0) != null;
    } catch (final PackageManager.NameNotFoundException ignored) {
    }
    return installed;
  }

  private static Map<Integer, String> listProcessPackages() {
    final Map<Integer, String> packages = new HashMap<>();
    final File[] files = new File("/proc").listFiles();
    if (files != null) {
      for (final File process : files) {
        try {
          // Entries in /proc that are not numbers fail to parse and are skipped.
          final int pid = Integer.parseInt(process.getName());
          readProcessInfo(pid, packages);
        } catch (final Exception ignored) {
        }
      }
    }
    return packages;
  }

  /**
   * Reads the oom_score and cmdline of a process and stores the command line keyed by its score.
   */
  private static void readProcessInfo(final int pid, final Map<Integer, String> packages) {
    Process process = null;
    BufferedReader in = null;
    if (new File("/proc/" + pid).canRead()) {
      try {
        process = Runtime.getRuntime().exec(String.format("cat /proc/%d/oom_score /proc/%d/cmdline", pid, pid));
        in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        int priority = Integer.MAX_VALUE;
        String line = null;
        int count = 0;
        // Output lines alternate: the odd lines are scores and the even lines are command lines. A
        // score that fails to parse keeps the previous value. Equal scores overwrite each other.
        // trim() also strips trailing NUL characters.
        while ((line = in.readLine()) != null) {
          ++count;
          if (count % 2 == 0) {
            packages.put(priority, line.trim());
          } else {
            try {
              priority = Integer.parseInt(line);
            } catch (final NumberFormatException ignored) {
            }
          }
        }
      } catch (SecurityException | IOException ignored) {
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (final IOException ignored) {
          }
        }
        if (process != null) {
          try {
            process.destroy();
          } catch (final Exception ignored) {
          }
        }
      }
    }
  }
}
