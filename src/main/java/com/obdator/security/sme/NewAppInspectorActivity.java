/*
 * Scans installed packages for requests of SMS, call, account and location permissions and shows
 * progress. When the scan ends it either opens the review screen or reports that nothing was
 * found. A click on the review-apps box starts a UiScanTask, whose pre-execute hook swaps the main
 * buttons for the scanning box and sizes the progress bar. The background step in PackageScanTask
 * fills four static sets, and its result hook saves them through AppPreferences.saveAuditSummary
 * before the UI result hook decides what to show. The scanning flag links the task to
 * refreshVisibility, so a resume during a scan keeps the progress view.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.logging.Logger;

import java.util.HashSet;
import java.util.List;

public class NewAppInspectorActivity extends SecureActivity {

  /* Scan finding data, shared between the scan tasks */
  private static HashSet<String> smsAccessPackages = new HashSet<String>();
  private static HashSet<String> costPackages = new HashSet<String>();
  private static HashSet<String> identityPackages = new HashSet<String>();
  private static HashSet<String> locationPackages = new HashSet<String>();

  /* UI Controls */
  private RelativeLayout mainButtons;
  private LinearLayout scanningBox;
  private TextView statusText;

  private ProgressBar progressBar;
  private TextView scanProgressText;

  /**
   * True from the task's pre-execute hook until its result hook; while true, refreshVisibility
   * leaves the scanning box in place.
   */
  private boolean scanning = false;

  /* CREATE and LIFECYCLE */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_app_inspector_main);

    // UI initialization
    setupBreadCrumb();
    setupButtonBar();
    setupArrowBoxes();

    // Initialize battery statistics
    BatteryStats.init(getApplicationContext());

    // Cache UI controls
    mainButtons = (RelativeLayout) this.findViewById(R.id.ainMainButtons);
    scanningBox = (LinearLayout) this.findViewById(R.id.ainMainScanningBox);
    statusText = (TextView) this.findViewById(R.id.privacyAuditStatusText);

    progressBar = (ProgressBar) this.findViewById(R.id.privacyAuditProgressBar);
    scanProgressText = (TextView) this.findViewById(R.id.privacyAuditScanProgressText);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshVisibility();
  }

  /* UI UPDATES */

  private void refreshVisibility() {
    // While a scan runs nothing changes, so returning to this screen mid-scan keeps the progress
    // view; otherwise the main buttons and the default status text are restored.
    if (!scanning) {
      scanningBox.setVisibility(View.GONE);
      mainButtons.setVisibility(View.VISIBLE);

      CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) this.findViewById(R.id.ainStatusBand);
      statusBand.setStatusText(R.drawable.statusinfo, R.string.appinspector_title, null);
    }
  }

  private void setupBreadCrumb() {
    CustomLayouts.BreadCrumbs breadCrumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.ainTopBand);
    breadCrumb.setNavigationFromResources(R.string.appinspector_bread_crumb,
        R.drawable.ic_menu_back, createFinishListener());
  }

  private void setupButtonBar() {
    CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) this
        .findViewById(R.id.ainMainButtonBar);

    // Slots 1 to 3 get label resource 0 and no listener; only slot 4 opens help text.
    buttonBar.setButton(1, 0, null);
    buttonBar.setButton(2, 0, null);
    buttonBar.setButton(3, 0, null);

    buttonBar.setButton(4, R.string.help, createEulaListener(this,
        R.string.privacy_audit_how_does_this_work_again_title,
        R.string.privacy_audit_how_does_this_work_again));
  }

  private void setupArrowBoxes() {
    CustomLayouts.ArrowBox reviewAppsBox = (CustomLayouts.ArrowBox) this
        .findViewById(R.id.ainReviewAppsBox);

    reviewAppsBox.setContentFromResources(R.string.appinspector_review_apps_box_title,
        R.string.appinspector_review_apps_box_details, new View.OnClickListener() {
          public void onClick(View v) {
            // Each click builds a new task with the application context; the task's UI hooks then
            // update this activity's views.
            new UiScanTask(getApplicationContext()).execute();
          }
        });

    CustomLayouts.ArrowBox monitoringBox = (CustomLayouts.ArrowBox) this
        .findViewById(R.id.ainBatteryMonitorBox);

    monitoringBox.setContentFromResources(R.string.appinspector_battery_monitor_box_title,
        R.string.appinspector_battery_monitor_box_details,
        createActivityListener(PrivacyAuditBatteryActivity.class));

    CustomLayouts.ArrowBox networkBox = (CustomLayouts.ArrowBox) this
        .findViewById(R.id.ainNetworkMonitorBox);

    networkBox.setContentFromResources(R.string.appinspector_network_monitor_box_title,
        R.string.appinspector_network_monitor_box_details,
        createActivityListener(PrivacyAuditNetworkActivity.class));

  }

  /**
   * Threaded application package scan with
   * progress display
   */

  private class UiScanTask extends PackageScanTask {

    /**
     * Counts packages reported so far; reset to 0 in each pre-execute hook so the bar restarts
     * from empty.
     */
    private int progressCount = 0;

    UiScanTask(Context context) {
      super(context);
    }

    @Override
    protected void onPreExecute2() {
      super.onPreExecute2();

      scanning = true;
      progressCount = 0;

      statusText.setText(R.string.privacy_audit_scanning);

      mainButtons.setVisibility(View.GONE);
      scanningBox.setVisibility(View.VISIBLE);

      progressBar.setProgress(progressCount);
      scanProgressText.setText("");

      // The bar's maximum is a fresh count of installed packages, queried with the same flag the
      // scan task used for its own list.
      int packageCount = getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)
          .size();

      progressBar.setMax(packageCount);

      Logger.debug("MobileShield", "Privacy audit scan starting...");
    }

    @Override
    protected void onProgress(String... result) {
      // Routes each published package name through updateProgress, which still hands it to the
      // base hook before updating the views.
      updateProgress((String[]) result);
    }

    protected void updateProgress(String... values) {
      super.onProgress(values);

      // Value of values[0] is the name of the scanned package
      // Display it to the user
      scanProgressText.setText(values[0]);
      // Pre-increment, so the first reported package shows as step 1; with 40 reported names the
      // bar reaches 40 only after the fortieth.
      progressBar.setProgress(++progressCount);
    }

    @Override
    protected void onResult(Void result) {
      // The base result hook runs first, so the audit summary is saved before the review screen
      // starts or the UI refreshes.
      super.onResult(result);

      Logger.debug("MobileShield", "Privacy audit scan is done");

      // Cleared before branching so refreshVisibility below, or the onResume after the review
      // screen closes, restores the main buttons.
      scanning = false;

      // A package in several sets is counted once per set, but only the test against zero matters
      // here.
      if (countFlaggedPackages() > 0) {

        Logger.debug("MobileShield", "Privacy audit scan starting details activity...");

        startActivity(new Intent(getApplicationContext(), NewAppInspectorReviewActivity.class));
      } else {

        Logger.debug("MobileShield",
            "Privacy audit scan did not find any problems - refreshing UI...");

        ToastUtils.showToast(
            getApplicationContext(),
            R.string.generic_no_problems_detected,
            Toast.LENGTH_LONG);

        refreshVisibility();
      }
    }
  }

  /**
   * Scans the installed packages for sensitive permissions.
   */
  private static class PackageScanTask extends SafeAsyncTask<Void, String, Void> {

    /**
     * Installed packages with their requested permissions, taken once in the constructor; stays
     * null without a context, and both doInBackground2 and onResult check the context before
     * touching it.
     */
    private List<PackageInfo> packages = null;
    private String ownPackageName = "undefined";
    private Context context = null;

    PackageScanTask(Context context) {
      this.context = context;

      if (this.context != null) {
        PackageManager pm = this.context.getPackageManager();

        packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
      }
    }

    @Override
    protected Void doInBackground2(Void... params) {

      // Cleared before the context check, so a task without a context leaves all four sets empty.
      smsAccessPackages.clear();
      costPackages.clear();
      identityPackages.clear();
      locationPackages.clear();

      if (context != null) {
        this.ownPackageName = context.getPackageName();

        for (int i = 0; i < packages.size(); i++) {

          try {
            PackageInfo packageInfo = (PackageInfo) packages.get(i);

            // Skips this app itself, which therefore publishes no progress.
            if (!this.ownPackageName.equals(packageInfo.packageName)) {
              ApplicationInfo applicationInfo = packageInfo.applicationInfo;

              // Exempted packages still publish progress below; only their permission checks are
              // skipped.
              if (!isTrustedApp(applicationInfo)) {

                if (packageInfo.requestedPermissions != null) {
                  // Each requested permission is tested against all four lists independently, so
                  // one package can appear in several categories.
                  for (int j = 0; j < packageInfo.requestedPermissions.length; j++) {

                    if (hasSmsPermission(packageInfo.requestedPermissions[j])) {
                      smsAccessPackages.add(applicationInfo.packageName);
                    }

                    if (hasCallPermission(packageInfo.requestedPermissions[j])) {
                      costPackages.add(applicationInfo.packageName);
                    }

                    if (hasAccountPermission(packageInfo.requestedPermissions[j])) {
                      identityPackages.add(applicationInfo.packageName);
                    }

                    if (hasLocationPermission(packageInfo.requestedPermissions[j])) {
                      locationPackages.add(applicationInfo.packageName);
                    }
                  }
                }
              }

              publishProgress2(applicationInfo.packageName);
            }
          } catch (Exception e) {
            // Ignore exceptions when reviewing packages.
            // Program continues with the next item in the list.
          }
        }
      }

      return null;
    }

    @Override
    protected void onResult(Void result) {
      super.onResult(result);

      if (context != null) {
        // The total passed is the full installed-package count, including this app and exempted
        // packages, not the number actually checked.
        AppPreferences.saveAuditSummary(context,
            packages.size(),
            smsAccessPackages,
            costPackages,
            identityPackages,
            locationPackages);
      }
    }

    /**
     * Returns true, exempting a package from the permission checks, when its ApplicationInfo is
     * null, its sourceDir starts with "/system/", its name is com.android.vending, or
     * LicenseManager.isTrustedPackage accepts the name. A null package name returns false.
     * Example: an app under /data/app whose name that check rejects returns false and is examined.
     */
    private static boolean isTrustedApp(ApplicationInfo applicationInfo) {
      // Do a best guess on whether or not this is an app that may have legitimate
      // reasons for
      // requiring sensitive permissions.
      // For example, an app installed in the system (/system) folder is likely to be a vendor add-on
      // rather than a user installed app (/data/app).

      boolean trustedApp = false;

      if (applicationInfo == null) {
        trustedApp = true;
      } else if (applicationInfo.sourceDir.startsWith("/system/")) {
        trustedApp = true;
      } else {
        String sourcePackage = applicationInfo.packageName;

        // Placed before the equals call, which would throw on a null name.
        if (sourcePackage == null) {
          trustedApp = false;
        }

        else if (sourcePackage.equals("com.android.vending")) {
          trustedApp = true;
        }

        else if (LicenseManager.isTrustedPackage(sourcePackage)) {
          trustedApp = true;
        }
      }

      return trustedApp;
    }

    /**
     * Sums the four set sizes, so a package requesting READ_SMS and ACCESS_FINE_LOCATION adds 2;
     * it reads the static sets, so it reflects the most recent scan.
     */
    protected int countFlaggedPackages() {
      return smsAccessPackages.size() +
          costPackages.size() +
          identityPackages.size() +
          locationPackages.size();
    }

    private boolean hasSmsPermission(String permission) {
      // Comparison ignores case and checks the platform's permission names.
      if (permission.equalsIgnoreCase("android.permission.READ_SMS"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.RECEIVE_MMS"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.RECEIVE_SMS"))
        return true;

      return false;
    }

    private boolean hasCallPermission(String permission) {
      // SEND_SMS belongs to this cost group, not to hasSmsPermission, so an app that only sends
      // SMS is counted under costs.
      if (permission.equalsIgnoreCase("android.permission.SEND_SMS"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.CALL_PHONE"))
        return true;

      return false;
    }

    private boolean hasAccountPermission(String permission) {
      if (permission.equalsIgnoreCase("android.permission.GET_ACCOUNTS"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.READ_OWNER_DATA"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.READ_PHONE_STATE"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.USE_CREDENTIALS"))
        return true;

      return false;
    }

    private boolean hasLocationPermission(String permission) {
      if (permission.equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.ACCESS_MOCK_LOCATION"))
        return true;
      if (permission.equalsIgnoreCase("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"))
        return true;

      return false;
    }
  }
}
