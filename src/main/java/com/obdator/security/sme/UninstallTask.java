/*
 * Asks for a package to be removed and then waits in the background until it is actually gone. The
 * removal uses either the system uninstall screen or a broadcast asking the app to remove itself.
 * An optional progress dialog is shown while waiting. The outcome goes to a CompletionListener as
 * true for removed or false for timed out.
 */
package com.obdator.security.sme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdator.engine.ScanController;
import com.obdator.security.logging.Logger;

public class UninstallTask extends SafeAsyncTask<String,Void,Boolean>{

    private boolean showProgress = false;
    private Context  context = null;
    private ProgressDialog progressDialog = null;
    private CompletionListener listener = null;
    private String  packageName = null;
    private boolean keepSettings = false;

    public UninstallTask(
            Context context,
            Boolean showProgress,
            Boolean keepSettings,
            CompletionListener listener)
    {
        this.showProgress = showProgress;
        this.context = context;
        this.listener = listener;
        this.keepSettings = keepSettings;
    }

    /**
     * Only the first package name is used, and later ones are ignored.
     */
    protected Boolean doInBackground2(String... packages) {
        Boolean result = false;
        if (packages.length > 0) {
            packageName = packages[0];
            if (packageName != null) {
                // keepSettings picks the route. True opens the system uninstall screen. False
                // sends the self-removal broadcast.
                if (keepSettings) {
                    requestUninstall(context, packageName);
                } else {
                    requestSelfRemove(context, packageName);
                }
            }
        }

        // Polls every 500 ms. After 50 sleeps, about 25 seconds, it gives up and returns false. An
        // interrupted sleep still counts toward the 50.
        int count = 0;
        while(ScanController.isPackageInstalled(context, packageName)){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
            if ( count == 50){
                Logger.debug("WebrootSecurity","Package not uninstalled.");
                return result;
            }
        }
        // Reached as soon as a check finds the package absent, including on the first check if it
        // was already gone.
        result = true;
        return result;
    }

    /* Launch activity to uninstall the apk specified by the parameter.
     */
    private static void requestUninstall(Context context, String apkPackageName){
        // Skips the request when the package is no longer installed.
        if(ScanController.isPackageInstalled(context, apkPackageName)){
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
            uninstallIntent.setData(Uri.fromParts("package", apkPackageName, null));
            context.startActivity(uninstallIntent);
        }
    }

    /* Send a broadcast asking the specified app to remove itself
     */
    private static void requestSelfRemove(Context context, String apkPackageName){
        if(ScanController.isPackageInstalled(context, apkPackageName)) {
            // The broadcast carries the target in a "package" extra.
            Intent uninstallIntent = new Intent("ACTION_REMOVE_SELF");
            uninstallIntent.putExtra("package", apkPackageName);
            context.sendBroadcast(uninstallIntent);
        }
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        if (showProgress){
            try{
                progressDialog = ProgressDialog.show(context, null, context.getString(R.string.single_install_progress_importing_settings), true, false);
            }catch(Exception e){
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onResult(Boolean result) {
        super.onResult(result);
        if (showProgress){
            try{
                if (progressDialog != null){ progressDialog.cancel(); }
            }catch(Exception e){}
        }
        // Receives the Boolean from doInBackground2. A thrown listener error is swallowed by
        // SafeAsyncTask.
        if (listener != null){
            listener.onComplete(result);
        }
    }

    public static interface CompletionListener {
        public void onComplete(Boolean result);
    }
}
