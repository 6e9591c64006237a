/*
 * Base screen behavior that runs on each resume. It first looks for another installed build of a
 * related package and offers to uninstall it. Only when no such dialog appears does it send
 * screens outside fixed lists to the configurator or MainActivity, call GcmReceiver.register and
 * clear the content parent's padding. Title and tablet-width fixes run on every resume. It also
 * supplies link listeners, a retry loop for wrong passwords and an uninstall flow.
 * redirectToConfigurator and getConfiguratorClass share the PREF_CONFIGURATOR_ORIGIN preference,
 * which records the screen that started the configurator.
 */
package com.obdator.security.sme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.obdator.security.logging.Logger;

import java.util.List;

public class SecureActivity extends BaseActivity implements PasswordVerifyTask.PasswordCallback {

    // shows a dialog when another Webroot or NEC build is installed
    private boolean checkForMultipleInstalls() {
        // True only once a dialog has actually been shown; in that case onResume skips its other
        // checks.
        boolean fDialogShown = false;
        // Flag 0 requests basic info for the installed applications.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        for (int i=0; i<packages.size(); i++) {
            final ApplicationInfo appInfo = packages.get(i);
            if (appInfo.packageName.startsWith("com.obdator.security") ||
              appInfo.packageName.startsWith("com.nec.android.necmobilesecurity")) {
                // This app's own package and its test package never trigger the dialog.
                if (!appInfo.packageName.equals(getPackageName())) {
                    if (!appInfo.packageName.equals("com.obdator.security.sme.test")) {
                        try {
                            AlertDialog alert = new AlertDialog.Builder(SecureActivity.this).create();
                            alert.setTitle(getResources().getString(R.string.multiple_versions_installed_dialog_title));

                            // The message depends on which of the two prefixes matched.
                            if (appInfo.packageName.startsWith("com.obdator.security")) {
                                alert.setMessage(getResources().getString(R.string.multiple_versions_installed_dialog_body));
                            } else {
                                alert.setMessage(getResources().getString(R.string.multiple_versions_installed_dialog_body_nec));
                            }
                            alert.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_DELETE);
                                        intent.setData(Uri.fromParts("package", appInfo.packageName, null));
                                        // Request code 1 is the same one uninstallPackage uses, so
                                        // results from both flows arrive with the same code.
                                        startActivityForResult(intent, 1);
                                    } catch (Exception e) {
                                        Logger.error("WebrootSecurity", "checkForMultipleInstallsEx failed, AlertDialog exception due to user navigating away from activity", e);
                                    }
                                }
                            });
                            alert.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining closes this screen instead of continuing with the
                                    // duplicate installed.
                                    finish();
                                }
                            });
                            alert.show();
                            fDialogShown = true;
                        } catch (Exception e) {
                            Logger.error("WebrootSecurity", "checkForMultipleInstallsEx failed, AlertDialog exception due to user navigating away from activity", e);
                        }
                        // The break sits outside the try, so at most one package is handled per
                        // resume, even when the dialog could not be built.
                        break;
                    }
                }
            }
        }
        return fDialogShown;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While a dialog is showing, the redirects, registration and padding change wait for a
        // later resume. A later resume also happens when the uninstall screen closes.
        if (!checkForMultipleInstalls())
        {
            // screens outside this list are sent through the configurator
            if (getClass() != AccountCreationActivity.class &&
                getClass() != NewAboutActivity.class &&
                getClass() != SupportActivity.class &&
                getClass() != ConfiguratorWelcomeScreen.class &&
                getClass() != ConfiguratorCredScreen.class &&
                getClass() != ConfiguratorDAScreen.class &&
                getClass() != ConfiguratorPolicyScreen.class &&
                getClass() != ConfiguratorCompleteScreen.class &&
                getClass() != FileSystemShieldAlertActivity.class &&
                getClass() != InstallShieldAlertActivity.class &&
                getClass() != ExecutionShieldAlertActivity.class &&
                getClass() != SafeBrowsingAlertActivity.class &&
                getClass() != SmsShieldAlertActivity.class) {
                // The lists compare exact classes, so a subclass of a listed screen is not
                // excluded.
                redirectToConfigurator();
            }

            // This list also holds MainActivity, so MainActivity never restarts itself here. Both
            // blocks can fire on the same resume.
            if (getClass() != NewAboutActivity.class &&
                getClass() != SupportActivity.class &&
                getClass() != MainActivity.class &&
                getClass() != ConfiguratorWelcomeScreen.class &&
                getClass() != ConfiguratorCredScreen.class &&
                getClass() != ConfiguratorDAScreen.class &&
                getClass() != ConfiguratorPolicyScreen.class &&
                getClass() != ConfiguratorCompleteScreen.class &&
                getClass() != AccountCreationActivity.class &&
                getClass() != FileSystemShieldAlertActivity.class &&
                getClass() != InstallShieldAlertActivity.class &&
                getClass() != ExecutionShieldAlertActivity.class &&
                getClass() != SafeBrowsingAlertActivity.class &&
                getClass() != SmsShieldAlertActivity.class && LicenseManager.isLicensedCached(this)) {
                Logger.debug("WebrootSecurity", "Expired, redirecting to main");
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
                // Finishing keeps this screen off the back stack once MainActivity opens.
                finish();
            }

            GcmReceiver.register(this);

            // clear the padding of the content's parent
            if (contentRoot != null) {
                // Only the direct parent of contentRoot loses its padding.
                View parent = (View) contentRoot.getParent();
                if (parent != null) {
                    parent.setPadding(0, 0, 0, 0);
                }
            }
        }

        updateTitle();

        // On large tablets the BodyFrame view, when the layout has one, is narrowed to the width
        // from getDialogWidth.
        if (isLargeTablet(this))
        {
            View bodyFrameView = findViewById(R.id.BodyFrame);
            if (bodyFrameView != null) {
                ViewGroup.LayoutParams params = bodyFrameView.getLayoutParams();
                params.width = getDialogWidth(this);
                bodyFrameView.setLayoutParams(params);
            }
        }
    }

    /**
     * A title equal to either the app name or the launcher icon title is replaced with the app
     * name, so both read the same; any other title is left alone.
     */
    protected void updateTitle() {
        CharSequence title = getTitle();
        if (title.equals(getString(R.string.app_name)) ||
          (title.equals(getString(R.string.app_icon_title)))) {
            setTitle(R.string.app_name);
        }
    }

    /* Some screens show the menu button and some don't.
     */
    @Override
    protected boolean shouldShowMenuButton() {
        // Uses == on classes, so a subclass of one of these screens gets false unless it overrides
        // this method.
        Class cls = getClass();
        return  cls == AccountCreationActivity.class ||
                cls == BlockLogActivity.class ||
                cls == CallBlockListActivity.class ||
                cls == NewIgnoreListViewActivity.class ||
                cls == LDPLogActivity.class ||
                cls == NewQuarantineListViewActivity.class ||
                cls == MainActivity.class;
    }

    /**
     * BaseActivity's window set-up, for screens that do not extend it. Runs before onCreate.
     */
    public static void setupActivity(Activity a) {
        // The crash handler becomes the default for every thread in the process, and each call
        // replaces the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(a.getApplicationContext()));
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        a.getWindow().setFormat(PixelFormat.RGBA_8888);
        // The resource flag selects the large-screen window style: a blurred background and a
        // centered window.
        if (a.getResources().getBoolean(R.bool.WebrootOnXLargeScreen)) {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            centerWindow(a);
        }
    }

    /**
     * Each call returns a new listener bound to sURL.
     */
    protected View.OnClickListener createLinkListener(String sURL) {
        return new LinkClickListener(sURL);
    }

    private class LinkClickListener implements View.OnClickListener {
        private String url;
        public LinkClickListener(String sURL) {
            url = sURL;
        }
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(SecureActivity.this, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onResult(boolean passwordOk) {
        // A correct password needs no action. Each wrong entry shows a toast and leads to another
        // prompt.
        if (passwordOk) {
            // nothing
        } else {
            Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
            PasswordVerifyTask.promptForPassword(this, this, this, true, false);
        }
    }

    // confirm uninstalling
    protected void confirmUninstall(boolean bProtectionOn) {
        setFlagOverride(true);

        Logger.debug("WebrootSecurity", "Received ACTION_UNINSTALLATION_REQUEST");

        if (!bProtectionOn) {
            // uninstallation is not allowed
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.main_uninstallation_not_allowed);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss
                        }
                    }
            );
            builder.show();
        }
        else {
            // When isLicensedCached is false, a password check runs instead of an immediate
            // uninstall.
            if (!LicenseManager.isLicensedCached(this)) {
                PasswordVerifyTask.verifyPassword(this, true, false, 0);
            }
            else {
                uninstallPackage(true);
            }
        }

    }

    protected void uninstallPackage(boolean bUninstallIsConfirmed) {
        // remove device admin before uninstalling
        if (DeviceAdminHelper.isDeviceAdminActive(this)) {
            DeviceAdminHelper.removeDeviceAdmin(this);
            AppPreferences.putBoolean(this, "PREF_DEVICE_ADMINISTRATION_ENABLED", false);
        }

        // An unconfirmed request also opens the system app list and then MainActivity before the
        // uninstall prompt. NO_HISTORY keeps the app list off the back stack.
        if (!bUninstallIsConfirmed) {
            Intent intentManage = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intentManage.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intentManage);

            Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intentMain);
        }

        // The uninstall prompt is requested in both cases and targets this app's own package.
        Intent intentUninstall = new Intent(Intent.ACTION_DELETE);
        intentUninstall.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intentUninstall, 1);
    }

    private void redirectToConfigurator() {
        // Saved before routing so that getConfiguratorClass can read the originating screen back
        // later.
        AppPreferences.putString(this, "PREF_CONFIGURATOR_ORIGIN", getClass().getName());
        ConfiguratorRouter.routeToNextScreen(this);
    }

    protected final Class<?> getConfiguratorClass() {
        try {
            // An empty or unknown class name makes Class.forName throw, and the method then falls
            // back to MainActivity.
            return Class.forName(AppPreferences.getString(this, "PREF_CONFIGURATOR_ORIGIN", ""));
        } catch (Exception e) {
            return MainActivity.class;
        }
    }

}
