/*
 * Looks in the background, through SingleInstallCheckReceiver.findIncompatibleApp, for another
 * installed package that conflicts with this app, with an optional progress dialog while the
 * lookup runs. When a package name comes back, a selector dialog shows this app and the other one
 * side by side. Tapping this app's row removes its device admin and opens the system uninstall
 * screen for it. Tapping the other row starts an UninstallTask for that package. The shared
 * otherPackage field decides whether a dismissed selector reopens itself. The listener gets the
 * lookup result in every case, including null.
 */
package com.obdator.security.sme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.security.logging.Logger;

public class IncompatibilityCheckTask extends SafeAsyncTask<Void,Void,String>{

    private boolean showProgress = false;
    private ConfiguratorWelcomeScreen context = null;
    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;
    private ResultListener listener = null;
    /**
     * Holds the conflicting package while the selector is open. While it is non-null, every
     * dismissal reopens the selector. Row clicks and dismissDialog clear it first so the dialog
     * can close for good.
     */
    private String otherPackage = null;
    private boolean preserveSettings = false;
    /**
     * Stays null until the other-app row is first tapped. This allows at most one UninstallTask
     * per check, even if the selector is reopened and tapped again.
     */
    private UninstallTask uninstallTask = null;

    public IncompatibilityCheckTask(
            ConfiguratorWelcomeScreen context,
            Boolean showProgress,
            ResultListener listener)
    {
        // The Boolean arguments are unboxed here, so passing null throws NullPointerException.
        this.showProgress = showProgress;
        this.context = context;
        this.listener = listener;
        this.uninstallTask = null;
    }

    @Override
    protected String doInBackground2(Void... nothing) {
        // Runs on the worker thread and returns the conflicting package name, or null when none is
        // found.
        return SingleInstallCheckReceiver.findIncompatibleApp(context);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        if (showProgress){
            try{
                // If the progress dialog cannot be shown, the field is left null, and the later
                // cancel calls skip it.
                progressDialog = ProgressDialog.show(context, null,
                        context.getString(R.string.single_install_progress_checking_incompatibilities), true, false);
            }catch(Exception e){
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onResult(String otherPackage) {
        super.onResult(otherPackage);
        // Stored before the dialog is built, because showSelectorDialog and its click handlers
        // read the field rather than a parameter.
        this.otherPackage = otherPackage;
        if (showProgress){
            try{
                if (progressDialog != null){ progressDialog.cancel(); }
            }catch(Exception e){}
        }
        if (otherPackage == null){

        }
        if (otherPackage != null) {
            showSelectorDialog();
        }
        // Called after any selector is shown, so the listener sees null for no conflict or the
        // package name while the dialog is already up.
        if (listener != null){
            listener.onIncompatible(otherPackage);
        }
    }

    @Override
    protected void onCancelled2() {
        // a cancelled check never reaches onResult, so its progress dialog is closed here
        try{
            if (progressDialog != null){ progressDialog.cancel(); }
        }catch(Exception e){}
    }

    /**
     * Does nothing if no selector has been shown yet. It clears otherPackage before dismissing so
     * the dismiss listener does not reopen the dialog.
     */
    public void dismissDialog(){
        if (dialog != null){
            otherPackage = null;
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean showSelectorDialog() {
        final Dialog selector = new Dialog(context);
        selector.setTitle(R.string.warning);
        selector.setContentView(R.layout.uninstall_selector_dialog);
        // A back press or an outside tap dismisses the dialog while otherPackage is still set, so
        // a fresh selector is built and shown. The user must pick one of the two rows.
        selector.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface d) {
                if(otherPackage != null) {
                    showSelectorDialog();
                }
            }
        });
        // Stays empty if this app's own package info cannot be found, so that version label shows
        // blank.
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo s = context.getApplicationInfo();
        try{
            version = "v" + packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e){}

        ImageView iconThis = (ImageView)selector.findViewById(R.id.app_icon1);
        iconThis.setImageDrawable(packageManager.getApplicationIcon(s));

        String appName =(String)packageManager.getApplicationLabel(s);
        TextView title = (TextView)selector.findViewById(R.id.app_name1);
        title.setText(appName);
        title = (TextView)selector.findViewById(R.id.app_package1);
        title.setText(s.packageName);
        title = (TextView)selector.findViewById(R.id.app_version1);
        title.setText(version);

        LinearLayout rowThis = (LinearLayout)selector.findViewById(R.id.rowThis);
        rowThis.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                otherPackage = null;
                launchUninstall();
                selector.dismiss();
            }
        });


        // Cleared so a failed lookup of the other package leaves s null. The icon and label steps
        // below are each wrapped, so a failure there only logs a warning and leaves that view as
        // the layout defines it.
        s = null;
        try{
            s = packageManager.getApplicationInfo(otherPackage, PackageManager.GET_META_DATA);
            version = "v" + packageManager.getPackageInfo(otherPackage, 0).versionName;
        }catch(PackageManager.NameNotFoundException e){}
        try{
            ImageView iconThat = (ImageView)selector.findViewById(R.id.app_icon2);
            iconThat.setImageDrawable(packageManager.getApplicationIcon(s));
        }catch(Exception e){
            Logger.warn("WebrootSecurity", "Unable to retrieve icon2");
        }
        try{
            appName =(String)packageManager.getApplicationLabel(s);
            title = (TextView)selector.findViewById(R.id.app_name2);
            title.setText(appName);
        }catch(Exception e){
            Logger.warn("WebrootSecurity", "Unable to retrieve title2");
        }
        title = (TextView)selector.findViewById(R.id.app_package2);
        title.setText(otherPackage);
        title = (TextView)selector.findViewById(R.id.app_version2);
        title.setText(version);

        LinearLayout rowThat = (LinearLayout)selector.findViewById(R.id.rowThat);
        rowThat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The context is passed both as the Context and as the completion listener, so
                // ConfiguratorWelcomeScreen receives the uninstall result.
                if (uninstallTask == null) {
                    uninstallTask = new UninstallTask(context, true, preserveSettings, context);
                    uninstallTask.execute(otherPackage);
                }
                // Cleared before dismiss so the dismiss listener lets the dialog close instead of
                // reopening it.
                otherPackage = null;
                selector.dismiss();
            }
        });

        // Replaced each time the selector is rebuilt, so dismissDialog always closes the newest
        // instance.
        dialog = selector;
        selector.show();
        return true;
    }

    private void launchUninstall(){
        // An app whose device admin is still active cannot be uninstalled, so the admin is removed
        // first.
        if(DeviceAdminHelper.isDeviceAdminActive(context)) {
            ComponentName adminComponent = new ComponentName(context, WrDeviceAdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService (Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.removeActiveAdmin(adminComponent);
        }
        Intent intent = new Intent(Intent.ACTION_DELETE);
        Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(packageUri);
        // Request code 1 sends the uninstall screen's result back to the welcome screen's
        // activity-result handling.
        context.startActivityForResult(intent, 1);
    }

    /**
     * Receives the conflicting package name, or null when no conflict was found.
     */
    public static interface ResultListener{
        public void onIncompatible(String otherPackage);
    }
}
