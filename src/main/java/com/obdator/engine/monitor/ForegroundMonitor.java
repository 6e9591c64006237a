package com.obdator.engine.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;

import com.obdator.engine.device.ContextGuard;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Monitors foreground app changes.
 */
public final class ForegroundMonitor {
  private final Context appContext;
  private final String packageName;
  private final MonitorListener listener;

  private boolean running = false;
  private final Object runLock = new Object();
  private TopAppTracker topAppTracker;
  private boolean suspended = false;
  /**
   * These are static, so every monitor instance shares them.
   */
  private static boolean observerFired = false;
  private static FileObserver loadObserver = null;
  private static final Object observerLock = new Object();

  /* Packages to ignore */
  private static final List<String> ignoredPackages = Arrays.asList(
      "com.android.phone", /*Default phone app*/
      "com.amazon.uhura",
      "com.android.incallui",
      "com.sec.imsservice",
      "com.google.android.inputmethod.latin",
      "com.sec.android.app.setupwizard"); /*Samsung setup wizard*/

  public ForegroundMonitor(final Context context, final MonitorListener listener) {
    appContext = context.getApplicationContext();
    packageName = context.getPackageName();
    this.listener = listener;

    running = true;
    shouldScan(context);
  }

  /**
   * Launches the background thread that polls for foreground app changes.
   * The thread runs until the monitor is stopped and reports changes
   * through the MonitorListener.
   *
   * @param context An Android Context instance.
   */
  private void shouldScan(final Context context) {
    topAppTracker = new TopAppTracker(context);
    new Thread(new Runnable() {
      @Override public void run() {
        log("run");
        startObserver();

        // Each pass waits, checks the state again, and then inspects the top app until stop()
        // clears the running flag.
        while (onForegroundChanged()) {
          log("monitor active");
          synchronized (runLock) {
            try {
              /* Wait for the poll interval or a /proc/loadavg event */
              log("waiting...");
              // A timeout of 0 waits until notified: by stop(), resume() or a loadavg event.
              runLock.wait(isMonitoringEnabled(context));
              /* The loadavg observer has fired and our app is not currently monitoring,
                 so wait another 150ms before checking the top app */
              if (observerFired && !isAppActive(context)) {
                // Notifications can end one wait early, so the loop keeps waiting until the full
                // 150 ms have passed.
                final long deadline = new Date().getTime() + 150;
                do {
                  runLock.wait(100);
                } while (new Date().getTime() < deadline);
              }
            } catch (InterruptedException ignored) {
            }

            log("awake");
            // Checked again after waking so that stop() ends the loop without one more top-app
            // check.
            if (!onForegroundChanged()) {
              break;
            }
          }

          log("fire");
          // This runs outside runLock, so listener callbacks never hold the lock.
          checkTopApp(context);
        }
        stopObserver();
        log("Stopped");
      }
    }).start();
  }

  public boolean onForegroundChanged() {
    synchronized (runLock) {
      return running;
    }
  }

  public void stop() {
    synchronized (runLock) {
      if (running) {
        running = false;
        // This wakes the thread even from an indefinite wait.
        runLock.notifyAll();
      }
    }
  }

  public void suspend() {
    log("setting suspend flag");
    // The next wait becomes indefinite and lasts until resume() sends a notification.
    suspended = true;
    stopObserver();
  }

  public void resume() {
    if (suspended) {
      synchronized (runLock) {
        log("resuming");
        suspended = false;
        startObserver();
        // This wakes the poll thread, which may be in an indefinite wait.
        runLock.notifyAll();
      }
    }
  }

  private void onLoadChanged() {
    synchronized (runLock) {
      observerFired = true;
      runLock.notifyAll();
    }
  }

  /**
   * @return Returns a long value that is used to control the waiting time
   *         between foreground activity checks. Values depend on whether
   *         monitoring is enabled and the value of the loadavg observer flag.
   */
  @SuppressWarnings("ConstantConditions")
  private long isMonitoringEnabled(final Context context) {
    // The order matters. Suspended waits until notified. An active listener polls every 400 ms.
    // After a loadavg event it waits for the next event. Otherwise it polls every 2000 ms.
    return suspended ? 0 : isAppActive(context) ? 400 : observerFired ? 0 : 2000;
  }

  private void checkTopApp(final Context context) {
    if (listener != null) {
      // With monitoring on, a foreground app is reported. Otherwise new packages are reported, but
      // only if scanning is requested.
      if (listener.isMonitoringEnabled(context)) {
        String top = topAppTracker.getTopPackage();
        if (top != null) {
          for (String s : ignoredPackages) {
            if (top.equals(s)) {
              return;
            }
          }
          listener.onForegroundChanged();
        }
      } else if (listener.shouldScan(context)) {
        for (String packageName : topAppTracker.getNewPackages(context)) {
          listener.onNewPackage(context, packageName);
        }
      }
    }
  }

  @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"}) private static void log(final String msg) {
  }

  private boolean isAppActive(final Context context) {
    return listener != null && listener.isMonitoringEnabled(context);
  }

  @SuppressWarnings("deprecation") private static class TopAppTracker {
    private final ActivityManager activityManager;
    private final Context appContext;
    private final String ownPackage;
    private Set<String> lastPackages = new HashSet<>();
    private String lastTopPackage = null;

    private TopAppTracker(final Context context) {
      activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      appContext = context.getApplicationContext();
      ownPackage = context.getPackageName();
    }

    protected Set<String> getNewPackages(final Context context) {
      Set<String> newPackages = new HashSet<>();
      // Below API 22 only a change of the top package counts as new. From API 22 on, new means
      // absent from the previous recent set.
      if (Build.VERSION.SDK_INT < 22/*Build.VERSION_CODES.LOLLIPOP_MR1*/) {
        String top = getTopPackage();
        if (top != null && !top.equals(lastTopPackage)) {
          newPackages.add(top);
        }
        lastTopPackage = top;
      } else {
        Set<String> packages = ContextGuard.getRecentPackages(context);
        synchronized (this) {
          for (final String packageName : packages) {
            if (!ownPackage.equals(packageName) && !lastPackages.contains(packageName)) {
              newPackages.add(packageName);
            }
          }
          // The whole set is replaced, so a package that drops out and comes back is reported
          // again.
          lastPackages = packages;
        }
      }
      return newPackages;
    }

    protected String getTopPackage() {
      String top = null;
      try {
        if (Build.VERSION.SDK_INT < 20 /*Build.VERSION_CODES.KITKAT_WATCH*/) {
          top = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        } else if (ContextGuard.hasProcessAccess(appContext)) {
          List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
          if (runningProcesses != null) {
            for (int i = 0; i < runningProcesses.size(); ++i) {
              ActivityManager.RunningAppProcessInfo process = runningProcesses.get(i);
              // 100 is IMPORTANCE_FOREGROUND. The first package of the first such process is
              // taken.
              if (process.importance == 100 && process.pkgList.length > 0) {
                top = process.pkgList[0];
                break;
              }
            }
          }
        } else {
          // This scans /proc as a fallback when process access is not granted.
          top = ProcessScanner.findTopInstalledPackage(appContext);
        }
      } catch (Exception ignored) {
      }
      // The own package maps to null, so the monitor never reports itself. Any exception above
      // also leaves null.
      top = !ownPackage.equals(top) ? top : null;
      log("TOP=" + top);
      return top;
    }
  }

  @SuppressWarnings("deprecation") private FileObserver createLoadavgObserver() {
    FileObserver fileObserver = null;
    // From API 21 on no observer is created, so only the 400 or 2000 ms polling applies.
    if (Build.VERSION.SDK_INT < 21 /*Build.VERSION_CODES.LOLLIPOP*/) {
      File loadavg = new File("/proc/loadavg");
      if (loadavg.exists()) {
        log("starting file observer for /proc/loadavg");
        // Any reader closing /proc/loadavg fires this, which is used as a hint of activity.
        fileObserver = new FileObserver(loadavg.getAbsolutePath(), FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE) {
          @Override public void onEvent(final int event, final String path) {
            log("Event: " + event + " for /proc/loadavg/" + path);

            // 32768 is inotify's IN_IGNORED: the watch was removed, so start
            // a new observer unless the monitor is suspended
            if (event == 32768) {
              log("Detected IN_IGNORED event");
              if (!suspended) {
                startObserver();
              }
            }
            // This also runs after IN_IGNORED, so the thread wakes either way.
            onLoadChanged();
          }
        };
        fileObserver.startWatching();
      }
    }
    return fileObserver;
  }

  private void startObserver() {
    synchronized (observerLock) {
      loadObserver = createLoadavgObserver();
    }
  }

  private void stopObserver() {
    synchronized (observerLock) {
      if (loadObserver != null) {
        loadObserver.stopWatching();
      }
      loadObserver = null;
    }
  }
}
