package com.obdator.engine.monitor;

import android.content.Context;

/**
 * Interface for callers of the ForegroundMonitor
 */
public interface MonitorListener {
  /**
   * Event fired when a package that is not ignored is in the foreground
   * while monitoring is enabled
   */
  void onForegroundChanged();

  /**
   * Called for each newly seen package while scanning is requested
   */
  void onNewPackage(final Context context, final String packageName);

  /**
   * Consulted when monitoring is not enabled
   *
   * @param context An Android Context instance.
   * @return Whether new packages should be reported through onNewPackage
   */
  boolean shouldScan(final Context context);

  /**
   * This is polled before each check and when choosing the wait interval. True selects foreground
   * reporting and the 400 ms poll.
   */
  boolean isMonitoringEnabled(final Context context);
}
