/*
 * Shows the app's settings screen and ties its preferences to actions. On first display it writes
 * mugshot defaults, loads the settings XML and runs refreshPreferences, which runs again on every
 * resume. That method removes or relabels the password, support and device-protection entries
 * based on a build option, stored alternative credentials, device-admin support and the front
 * camera, and it attaches click handlers. The password dialogs share one styled builder. Changing
 * the license password and collecting logs each run in a SafeAsyncTask subclass whose result step
 * shows a dialog or opens a share chooser. The static clearCredentials resets the persisted
 * protection type.
 */
package com.obdator.security.sme.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.engine.common.LmExceptions;
import com.obdator.security.account.PersistenceManager;
import com.obdator.security.account.PersistenceStore;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.camera.CameraActivity;
import com.obdator.security.logging.Logger;
import com.obdator.security.sme.AppPreferences;
import com.obdator.security.sme.BuildOptions;
import com.obdator.security.sme.DeviceAdminHelper;
import com.obdator.security.sme.LicenseManager;
import com.obdator.security.sme.MainActivity;
import com.obdator.security.sme.PhoneNumbers;
import com.obdator.security.sme.R;
import com.obdator.security.sme.SafeAsyncTask;
import com.obdator.security.sme.license.LicenseAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature must be requested before super.onCreate, ahead of any content being
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // On first start this runs right after onPostCreate has already refreshed, so
        // refreshPreferences runs twice. Entries removed on the first pass are no longer found by
        // findPreference, and the null checks skip them.
        refreshPreferences(); //Refresh the state, in case its been changed.
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        
        //Ensure the mugshot preferences have their defaults
        resetMugshotPrefs();
        
        // The mugshot defaults are written before the hierarchy is built from R.xml.settings.
        // refreshPreferences needs that hierarchy to look up its keys.
        addPreferencesFromResource(R.xml.settings);
        
        refreshPreferences();
    }
    
    /**
     * Calls the AppPreferences default-if-absent helpers for the failed-unlock mugshot flag and
     * the failed-attempt count.
     */
    private void resetMugshotPrefs() 
    {
        AppPreferences.setBooleanDefaultIfAbsent(this, "PREF_MUGSHOT_ON_FAILED_DEVICE_UNLOCK");
        AppPreferences.setStringDefaultIfAbsent(this, "PREF_MUGSHOT_AFTER_NUM_FAILED_ATTEMPTS");
    }

    /**
     * Each block looks up a preference by key and, when it is found, either attaches a click
     * listener or removes it. Removed password entries come out of the manage-password category.
     * The device-protection block comes out of "settings_screen", which has to exist in the loaded
     * XML.
     */
    private void refreshPreferences() 
    {        
        final PreferenceCategory managePasswordCategory =
                (PreferenceCategory) findPreference("settings_manage_password");
        
        // This build option alone decides whether the change-master-password entry opens the
        // change dialog or is removed.
        boolean isWebrootAccount = BuildOptions.getBooleanOption(this, "useWebrootPortal");
        PreferenceScreen changePassword = 
                (PreferenceScreen) findPreference("settings_change_master_password");
        
        if (changePassword != null)
        {
            if (isWebrootAccount) 
            {
                changePassword.setOnPreferenceClickListener( new OnPreferenceClickListener() 
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference) 
                    {
                        showChangePasswordDialog();
                        
                        return true;
                    }
                });
            }
            else
            {
                managePasswordCategory.removePreference(changePassword);
            }
        }
        
        boolean isAltLoginActive = false;
        String check = AppPreferences.getStringOrDefault(this, "PREF_ENCODED_ALTERNATIVE_CREDENTIALS");
        
        // Alternative credentials count as set only for a non-empty stored string. Null and ""
        // both leave the flag false.
        if (check != null && check.length() > 0)
        {
            isAltLoginActive = true;
        }
        
        boolean isDeviceAdminSupported = DeviceAdminHelper.isDeviceAdminSupported();
        
        PreferenceScreen changeAppPassword = 
                (PreferenceScreen) findPreference("settings_change_application_password");
        
        if (changeAppPassword != null)
        {
            // Without device-admin support the entry is removed. With it, the wording depends on
            // stored credentials: the change title and summary if they exist, the set title and
            // summary if not.
            if (isDeviceAdminSupported)
            {
                if (isAltLoginActive)
                {
                    changeAppPassword.setTitle(R.string.settings_change_application_password_title);
                    changeAppPassword.setSummary(R.string.settings_change_application_password_desc);
                }
                else
                {
                    changeAppPassword.setTitle(R.string.settings_set_application_password_title);
                    changeAppPassword.setSummary(R.string.settings_set_application_password_desc);
                }
                
                changeAppPassword.setOnPreferenceClickListener( new OnPreferenceClickListener() 
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference) 
                    {
                        // Setup mode without a ForceReset extra, so LDPLoginActivity reads
                        // ForceReset as false.
                        Intent intent = new Intent(SettingsActivity.this, LDPLoginActivity.class);
                        
                        intent.putExtra("CredentialsAction", "CredentialsSetup");
                        startActivity(intent);
                        
                        return true;
                    }
                });
            }
            else
            {
                managePasswordCategory.removePreference(changeAppPassword);
            }
        }
        
        PreferenceScreen resetAppPassword = (PreferenceScreen)findPreference("settings_reset_application_password");
        
        if (resetAppPassword != null)
        {
            // Reset is offered only when device admin is supported and alternative credentials
            // already exist. Otherwise the entry is removed.
            if (isDeviceAdminSupported && isAltLoginActive)
            {
                resetAppPassword.setOnPreferenceClickListener( new OnPreferenceClickListener() 
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference) 
                    {
                        showResetPasswordDialog();
                        
                        return true;
                    }
                });
            }
            else
            {
                managePasswordCategory.removePreference(resetAppPassword);
            }
        }
        
        Preference collectLogs = (Preference)findPreference("PREF_SUPPORT_COLLECT_AND_MAIL_LOGS");
        
        if (collectLogs != null)
        {
            collectLogs.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Any exception from starting the log task is logged and swallowed, and the
                    // click is still reported as handled.
                    try
                    {
                        collectAndMailLogs();
                    }
                    catch (Exception e) 
                    {
                        Logger.error("Failed to collect and email logs" + e.getMessage(), e);
                    }
                    
                    return true;
                }
            });
        }
        
        Preference forceLicenseCheck = (Preference)findPreference("PREF_SUPPORT_FORCE_LICENSE_CHECK");
        if(forceLicenseCheck!=null){
            forceLicenseCheck.setOnPreferenceClickListener(new OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference pref){
                    if(PhoneNumbers.isNetworkAvailable(SettingsActivity.this)){
                        Toast.makeText(SettingsActivity.this,
                                getResources().getString(R.string.poll_server),
                                Toast.LENGTH_SHORT).show();
                        Intent service = new Intent("ACTION_COMMAND_POLL");
                        // With a network available, a toast is shown and the poll command is
                        // started as a service. setPackage limits the intent to this app, which
                        // Android requires for startService intents from API 21. Without a
                        // network, only the failure toast appears.
                        service.setPackage(getPackageName());
                        startService(service);
                    }else{
                        Toast.makeText(SettingsActivity.this,
                                getResources().getString(R.string.account_creation_reset_network_failure),
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
        
        // The device protection preference is removed from the displayed options when present and
        // the device has no front camera.
        PreferenceScreen screen = (PreferenceScreen)findPreference("settings_screen");
        // Example: the entry is present and hasFrontCamera returns false, so this stays true and
        // the entry is removed. A missing entry never reaches removePreference.
        boolean removeDeviceProtection = true;
        Preference pref = screen.findPreference("settings_device_protection");
        
        if (pref == null)
        {
            removeDeviceProtection = false;
        }
        else
        {
            if (CameraActivity.hasFrontCamera()) 
            {
                removeDeviceProtection = false;
            }
        }
        
        if (removeDeviceProtection) 
        {
            screen.removePreference(pref);
        }
    }
    
    /**
     * The description string's format placeholder takes ps through String.format. A %s placeholder
     * shows the value. With no placeholder, the extra argument is ignored.
     */
    void setFormattedSummary(Preference pref, int descId, String ps)
    {
        pref.setSummary(String.format(this.getResources().getString(descId), ps));
    }
    
    //Base dialog builder
    private static Dialog createStyledDialog(Context context, int title, int layout)
    {
        // Dialog windows dim what lies behind them and take the given title and layout. On large
        // tablets the width comes from MainActivity.getDialogWidth; elsewhere it matches the
        // parent width. Because setContentView runs here, callers can find their views right after
        // this returns.
        Dialog dialog = new Dialog(context);
        // FLAG_DIM_BEHIND is passed as both the value and the mask, so only that bit changes.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setTitle(title);
        dialog.setContentView(layout);
        
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        
        if (MainActivity.isLargeTablet(context))
        {
            params.width = MainActivity.getDialogWidth(context);
        }
        else
        {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        
        // The attributes are fetched, changed and then written back. Writing them back is what
        // applies the new width.
        dialog.getWindow().setAttributes(params);
        
        return dialog;
    }
    
    /**
     * Uses the change_application_password layout's current-password field and its ok and cancel
     * buttons. An accepted entry opens LDPLoginActivity in forced setup mode and closes the
     * dialog.
     */
    private void showResetPasswordDialog()
    {
        final Dialog dialog = SettingsActivity.createStyledDialog(this, R.string.resetApplicationPassword, R.layout.change_application_password);
        final EditText currentPassword = (EditText)dialog.findViewById(R.id.currentPassword);
        Button okButton = (Button)dialog.findViewById(R.id.okPassword);
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View button) 
            {
                String current = currentPassword.getText().toString();
                
                // Empty input acts as cancel: the dialog closes with no check and no toast.
                if (current.length() == 0)
                {
                    dialog.dismiss();
                    return;
                }
                
                // LicenseAuthenticator decides whether the typed value is accepted for this
                // context.
                if (LicenseAuthenticator.getInstance().isSupported(SettingsActivity.this, current))
                {
                    Intent intent = new Intent(SettingsActivity.this, LDPLoginActivity.class);
                    intent.putExtra("CredentialsAction", "CredentialsSetup");
                    // ForceReset true reaches startCredentialCreation in LDPLoginActivity as its
                    // second argument.
                    intent.putExtra("ForceReset",true);
                    
                    startActivity(intent);
                    
                    dialog.dismiss();
                }
                else
                {
                    // The dialog stays open after this toast, so the user can try again.
                    Toast.makeText(SettingsActivity.this, 
                            getResources().getString(R.string.password_incorrect), 
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        Button CancelButton = (Button)dialog.findViewById(R.id.cancelPassword);
        CancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View button) 
            {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Sets the persisted protection type to the name of ProtectionType.None and clears the stored
     * auth result. When PersistenceManager has no store, nothing is reset, but the done toast
     * still shows.
     */
    public static void clearCredentials(Context context)
    {
        PersistenceStore store = PersistenceManager.getStore();
        
        if (store != null)
        {
            store.setProtectionType(LoginManager.ProtectionType.None.name());
            store.setAuthResult(null);
        }
        
        Toast.makeText(context, context.getResources().getString(R.string.done),
                Toast.LENGTH_SHORT).show();
    }
    
    private void showChangePasswordDialog() 
    {
        final Dialog dialog = SettingsActivity.createStyledDialog(this, 
                R.string.account_settings_change_password, 
                R.layout.change_password);
        
        final EditText currentPassword = (EditText) dialog.findViewById(R.id.currentPassword);
        final EditText newPassword = (EditText) dialog.findViewById(R.id.newPassword);
        final EditText confirmNewPassword = (EditText) dialog.findViewById(R.id.confirmNewPassword);
        Button okButton = (Button) dialog.findViewById(R.id.okPassword);
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View button) 
            { 
                // The checks run in order, and the first one that fails shows its toast and leaves
                // the dialog open. They are: fewer than 6 characters, then
                // LicenseManager.isPasswordLongEnough, then a mismatch with the confirmation. For
                // example, "abc" stops at the first check. A new password that passes both length
                // checks but differs from the confirmation stops at the third.
                if (newPassword.getText().length() < 6) 
                {
                    Toast.makeText(getApplicationContext(), 
                            R.string.change_password_less_than_minimum_length, 
                            Toast.LENGTH_SHORT).show();
                }
                else if (!LicenseManager.isPasswordLongEnough(
                            newPassword.getText().toString()))
                {
                    Toast.makeText(getApplicationContext(), 
                            R.string.account_creation_password_complexity_failure, 
                            Toast.LENGTH_SHORT).show();
                }
                else if (newPassword.getText().toString().compareTo( 
                            confirmNewPassword.getText().toString()) != 0) 
                {
                    Toast.makeText(getApplicationContext(), 
                            R.string.change_password_password_not_match, 
                            Toast.LENGTH_SHORT).show();
                }
                else 
                {
                    // The task starts only when all checks pass. It receives the current and new
                    // password as params[0] and params[1]. The dialog closes at once, and the task
                    // shows its own progress.
                    ChangePasswordTask pwTask = new ChangePasswordTask();
                    
                    pwTask.execute(currentPassword.getText().toString(), 
                            newPassword.getText().toString());
                    
                    dialog.dismiss();
                }
            }
        });
        
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelPassword);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View button) 
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    //Changes the license password
    private class ChangePasswordTask extends SafeAsyncTask<String, Void, Boolean> 
    {
        /**
         * The two flags are set on the background step and read in onResult to choose the message.
         * A false result with neither flag set means activate returned false, which is reported as
         * a wrong current password.
         */
        private ProgressDialog progressDialog = null;
        private boolean networkFailed = false;
        private boolean unexpectedError = false;
        
        @Override
        protected Boolean doInBackground2(String... params) 
        {
            String currentPassword = params[0];
            String newPassword = params[1];
            
            try 
            {
                // The activation result becomes the task result. Each caught exception sets its
                // flag and falls through to return false.
                return LicenseManager.activate(SettingsActivity.this, currentPassword, newPassword);
            }
            catch (LmExceptions.WRLicenseManagerNetworkError e) 
            {
                networkFailed = true;
            }
            catch (LmExceptions.WRLicenseManagerUnexpectedError e) 
            {
                unexpectedError = true;
            }
            
            return false;
        }
        
        @Override
        protected void onPreExecute2() 
        {
            super.onPreExecute2();
            
            // The final true and false arguments make the progress indeterminate and not
            // cancelable. It is shown before the background work begins.
            progressDialog = ProgressDialog.show(SettingsActivity.this, null, 
                    getResources().getString(R.string.changing_password), true, false);
        }
        
        @Override
        protected void onResult(Boolean result) 
        {
            super.onResult(result);
            
            try
            {
                // cancel can throw IllegalArgumentException when the dialog's window is no longer
                // attached. The exception is ignored so the result alert is still built.
                progressDialog.cancel();
            }
            catch (IllegalArgumentException e)
            {
                //Ignoring
            }
            
            // The message depends on which flag the background step set. Both exception flags lead
            // to the network-failure string.
            if (result == false) 
            {
                String title = getString(R.string.error);
                String message = null;
                
                if (networkFailed)
                {
                    message = getString(R.string.change_password_network_failure);
                }
                else if (unexpectedError)
                {
                    message = getString(R.string.change_password_network_failure);
                }
                else
                {
                    message = getString(R.string.change_password_current_password_incorrect);
                }
                
                // The OK listener does nothing, so pressing it just closes the alert.
                AlertDialog alertBox = new AlertDialog.Builder(SettingsActivity.this).create();
                alertBox.setTitle(title);
                alertBox.setMessage(message);
                alertBox.setButton(getResources().getString(R.string.ok), 
                                   new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Just close it
                    }
                });
                alertBox.show();
            }
            else 
            {
                AlertDialog alertBox = new AlertDialog.Builder(SettingsActivity.this).create();
                alertBox.setTitle(R.string.account_settings_password_change_successful_title); 
                alertBox.setMessage(getString(R.string.account_settings_password_change_successful_body));
                alertBox.setButton(getResources().getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                //  Just close it
                            }
                });
                
                alertBox.show();
            }
        }
        

    }
    
    /**
     * Runs "logcat -d" in the background and reads its whole output. It keeps only the last 85000
     * characters and offers them through a send chooser. Its cancelable progress dialog calls
     * cancelTask when the user backs out.
     */
    private class CollectLogsTask extends SafeAsyncTask<Void, Void, StringBuilder>
    {
        /**
         * Appended after each line because readLine strips line terminators.
         */
        private final String lineSeparator = System.getProperty("line.separator");
        private Activity activity;
        private ProgressDialog progressDialog;
        
        CollectLogsTask(Activity activity)
        {
            this.activity = activity;
        }
        
        @Override
        protected void onPreExecute2()
        {
            showProgress(getString(R.string.preferences_acquiring_log));
        }

        @Override
        protected StringBuilder doInBackground2(Void... params)
        {
            StringBuilder log = new StringBuilder();
            BufferedReader br = null;
            Process process = null;
            
            try 
            {
                List<String> args = new ArrayList<String>();

                args.add("logcat"); 
                args.add("-d"); 

                // With -d, logcat dumps the current buffer and exits, so the read loop reaches end
                // of stream.
                process = Runtime.getRuntime().exec((String[])args.toArray(new String[0]));
                br = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
                String line;

                while ((line = br.readLine()) != null) 
                {

                   log.append(line);
                   log.append(lineSeparator);
                } 
            }
            catch (IOException ex) 
            {
                // On an IOException, the error is logged and whatever was read so far is still
                // returned. The builder is never null on this path.
                Logger.error("CollectLogTask.doInBackground failed", ex);
            }
            finally
            {
                // The reader is closed and the child process destroyed on every path, including
                // after an IOException.
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        // Ignoring
                    }
                }
                
                if (process != null)
                {
                    process.destroy();
                }
            }

            return log;
        }

        @Override
        protected void onResult(StringBuilder log)
        {
            
            if (log == null)
            {
                dismissProgress();
                showErrorDialog("Failed to get the log from the system.");
            }
            else
            {
                // Keeps the newest text. For a 100000-character log, truncLoc is 15000, so the
                // first 15000 characters are deleted and 85000 remain. A log of 85000 characters
                // or fewer gives 0 and is sent whole.
                int truncLoc = Math.max(log.length() - 85000, 0);
                
                if( truncLoc > 0 )
                {
                    log.delete(0, truncLoc);
                }
                
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Application logcat logs");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, log.toString());
                
                try
                {
                    // The chooser lets the user pick a sending app. If starting it throws
                    // anything, a toast is shown instead.
                    activity.startActivity(Intent.createChooser(intent, getString(R.string.preferences_send_logs_chooser)));
                }
                catch(Exception e)
                {
                    Toast.makeText(activity, R.string.preferences_send_logs_error, Toast.LENGTH_SHORT).show();
                }
                
                // Progress is dismissed only after the chooser has started or the toast has been
                // shown.
                dismissProgress();
            }
        }
        
        private void showErrorDialog(String message)
        {
            new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
     
        private void showProgress(String title)
        {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(title);
            // Because the dialog is cancelable, backing out cancels the task through cancelTask.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancelTask();
                }
            });
            progressDialog.show();
        }
        
        private void dismissProgress()
        {
            // A second call, or a call when no dialog was ever shown, does nothing. The field is
            // cleared after dismissing.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    
    private void collectAndMailLogs()
    {
        // A new task instance is created on every call.
        CollectLogsTask ct = new CollectLogsTask(this);  
        ct.execute();
    }             
}
