/*
 * Base activity that asks for login by starting LoginManager for a result, and reacts when that
 * login reports failure with RESULT_FIRST_USER. The subclass's LoginFailurePolicy picks the
 * remedy. With no timed retry, lock or master password, it wipes if allowed or calls
 * onNoRecoveryAction; with exactly one it applies that one; with several it starts
 * LoginFailureRemediationChoice and acts on the action it returns. None of this runs unless the
 * subclass passes its onActivityResult arguments to handleActivityResult. loginInProgress blocks a
 * second login launch until the challenge result arrives, and dialogShowing keeps the master
 * password dialog to one instance.
 */
package com.obdator.security.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obdator.security.AppResources;
import com.obdator.security.account.PersistenceManager;
import com.obdator.security.account.PersistenceStore;
import com.obdator.security.logging.Logger;

import java.text.SimpleDateFormat;

public abstract class LoginGuardActivity extends Activity {

    /**
     * Taken once when the activity object is constructed; used for the last failure time and the
     * checksum wipe check.
     */
    private PersistenceStore persistenceManager = PersistenceManager.getStore();
    /**
     * Set when the login screen is launched and cleared only by the LOGIN_CHALLENGE result.
     */
    private boolean loginInProgress;
    private boolean dialogShowing = false;

    /************************************************************************************************************
     * Activity overrides
     ************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /************************************************************************************************************
     * Activity overrides
     ************************************************************************************************************/

    @Override
    public void onResume() {
        super.onResume();
    }

    /************************************************************************************************************
     * Public Methods
     ************************************************************************************************************/

    /**
     * Ask the user to log in
     */
    protected void requireLogin() {
        // Repeated calls while a login is already running are ignored by launchLoginScreen.
        launchLoginScreen();
    }

    /**
     * Launch the login screen
     */
    private void launchLoginScreen() {
        if (!loginInProgress) {
            loginInProgress = true;
            Intent loginIntent = new Intent(this, LoginManager.class);
            loginIntent.putExtra("RequestedAction", LoginManager.RequestedAction.AuthenticateUsingCredentials.name());
            LoginFailurePolicy policy = this.getLoginFailurePolicy();
            // A null policy sends an interval of 0 and no wipe permission.
            loginIntent.putExtra("FailedLoginResetInterval", policy != null ? policy.getFailedLoginResetInterval(this) : 0);
            // Wipe is offered only when it is the sole remedy: no retry interval, no master
            // password, no lock, and the policy allows wiping. This mirrors the zero-remedy case
            // of handleLoginFailure, which also requires the store's checksum to be above zero.
            loginIntent.putExtra("WipeOnTooManyLoginFailures", policy != null &&
                    policy.getFailedLoginResetInterval(this) == 0 &&
                    !policy.shouldUseMasterPassword(this) &&
                    !policy.shouldLockDevice(this) &&
                    policy.canWipeDevice(this));
            startActivityForResult(loginIntent, LOGIN_CHALLENGE);
        }
    }

    protected void startCredentialCreation(boolean requireAuthentication, boolean forceReset) {
        Intent loginIntent = new Intent(this, LoginManager.class);
        loginIntent.putExtra("RequestedAction", LoginManager.RequestedAction.CreateCredentials.name());
        // Extras are added only when true, so the receiver sees them absent otherwise. The
        // CREATE_CREDENTIALS result is accepted in handleActivityResult without further action.
        if (requireAuthentication) {
            loginIntent.putExtra("RequireAuthentication", true);
        }
        if (forceReset) {
            loginIntent.putExtra("ForceReset", true);
        }
        startActivityForResult(loginIntent, CREATE_CREDENTIALS);
    }

    private void handleLoginFailure() {

        LoginFailurePolicy policy = getLoginFailurePolicy();
        if (policy == null) {
            Logger.error("User login failed but no login failure policy was provided.");
            onNoRecoveryAction();
            return;
        }

        // Counts the remedies the policy enables. Wiping is not counted; it is tried only when the
        // count is zero.
        int policyCount = 0;

        boolean useMasterPassword = policy.shouldUseMasterPassword(this);
        if (useMasterPassword) {
            policyCount++;
        }

        if (policy.shouldLockDevice(this)) {
            policyCount++;
        }

        if (policy.getFailedLoginResetInterval(this) > 0) {
            policyCount++;
        }

        if (policyCount == 0) {
            // Wiping needs both a checksum above zero in the store and the policy's consent;
            // otherwise the subclass hook decides.
            if (persistenceManager.getChecksum() > 0 && policy.canWipeDevice(this)) {
                wipeDevice();
            } else {
                onNoRecoveryAction();
            }}
        else if (policyCount == 1) {
            // With one remedy, the policy is asked again in this order and the first remedy that
            // is on is applied.
            if (policy.getFailedLoginResetInterval(this) > 0) {
                showRetryDialog(false);
            }
            else if (policy.shouldUseMasterPassword(this)) {
                promptForMasterPassword(false);
            }
            else if (policy.shouldLockDevice(this)) {
                lockDevice();
            }
        } else {
            // With several remedies the user picks one on the choice screen, whose result comes
            // back as LOGIN_FAILURE.
            Intent intent = new Intent(this, LoginFailureRemediationChoice.class);

            long logoutInterval = policy.getFailedLoginResetInterval(this);
            if (logoutInterval == 0) {
                intent.putExtra("NextLoginTime", 0L);
            }
            else {
                // Example: a last failure at 1,000,000 ms and an interval of 60, multiplied by
                // 1000, give a next login time of 1,060,000 ms. With no recorded failure the time
                // sent is 0.
                long lastFailureTime = persistenceManager.getLastFailureTime();
                if (lastFailureTime > 0)
                    intent.putExtra("NextLoginTime", lastFailureTime + (logoutInterval * 1000));
                else {
                    intent.putExtra("NextLoginTime", 0L);
                }
            }

            intent.putExtra("AuthenticateWithMasterPassword", policy.shouldUseMasterPassword(this));
            intent.putExtra("LockDevice", policy.shouldLockDevice(this));
            startActivityForResult(intent, LOGIN_FAILURE);
        }
    }

    protected void wipeDevice() {
        // wipeData throws SecurityException when the app lacks the device admin rights for it. The
        // call is retried without the external storage flag, and if that also fails a log entry is
        // written.
        DevicePolicyManager manager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        try {
            manager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        } catch (SecurityException e) {
            try {
                manager.wipeData(0);
            } catch (SecurityException f) {
                Logger.error("Failed to wipe device", f);
            }
        }
    }

    private void lockDevice() {
        DevicePolicyManager manager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        try {
            // If the app cannot lock the device, only a verbose log is written and the activity
            // carries on.
            manager.lockNow();
        } catch (SecurityException e) {
            Logger.verbose("Failed to lock device", e);
        }
    }

    protected void showRetryDialog(boolean neverReturn) {

        // neverReturn skips the dialog and ends the activity as cancelled at once.
        if (neverReturn) {
            finishWithCancel();
        }
        else {
            // Expects getLoginFailurePolicy to return a policy here. The time is formatted in the
            // default locale's date and time style.
            long nextLoginTime = this.persistenceManager.getLastFailureTime() + (1000 * getLoginFailurePolicy().getFailedLoginResetInterval(this));
            String dateTime = SimpleDateFormat.getDateTimeInstance().format(nextLoginTime);
            String message = getString(AppResources.String.login_again_after, dateTime);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResources.String.login_failure);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishWithCancel();
                        }
                    });

            // The dialog cannot be cancelled; its only button cancels and finishes the activity.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Hook for when no remedy applies or no policy exists; empty by default.
     */
    protected void onNoRecoveryAction() {
    }

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean handled = true;
        switch (requestCode) {
            case LOGIN_CHALLENGE:
                // Cleared for every challenge result so a later requireLogin can launch the login
                // screen again.
                loginInProgress = false;
                // OK and cancel results are only logged; only a failure result starts
                // handleLoginFailure.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    Logger.debug("Login activity complete with resultCode=" + resultCode);
                }
                else if (resultCode == RESULT_FIRST_USER) {
                    handleLoginFailure();
                } else {
                    Logger.debug("Authentication login received unknown result code from authentication of " + resultCode);
                }
                break;
            case CREATE_CREDENTIALS:
                break;
            case LOGIN_FAILURE:
                // Any result other than OK from the choice screen ends this activity as cancelled.
                if(resultCode == RESULT_OK) {
                    handleRemediationChoice(intent);
                } else {
                    Logger.debug(LoginGuardActivity.class.getSimpleName(),
                            "Authentication login received unknown result code from authentication of "
                                    + resultCode);
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case USE_MASTER_PASSWORD:
                // A non-OK result falls through to default, so false is returned and the caller
                // can handle it.
                if (resultCode == RESULT_OK) {
                    break;
                }
            default:
                handled = false;
                break;
        }
        // False only for a non-OK USE_MASTER_PASSWORD result or an unknown request code.
        return handled;
    }

    /************************************************************************************************************
     * Private methods
     ************************************************************************************************************/

    private void handleRemediationChoice(Intent intent) {
        // A missing or unknown action name falls back to the timed retry, which here ends the
        // activity as cancelled without showing the dialog.
        LoginFailurePolicy.RemediationAction chosenAction = LoginFailurePolicy.RemediationAction.AllowRetryAfterTime;
        String actionString = intent.getStringExtra("ChosenAction");
        if (actionString != null) {
            try {
                chosenAction = LoginFailurePolicy.RemediationAction.valueOf(actionString);
            } catch (IllegalArgumentException e) {
                Logger.debug("Invalid policy for LoginRemediationAction encountered: " + actionString);
            }
        }
        // Only these three actions are acted on.
        if (chosenAction == LoginFailurePolicy.RemediationAction.AllowRetryAfterTime) {
            showRetryDialog(true);
        }
        else if (chosenAction == LoginFailurePolicy.RemediationAction.LockDevice) {
            lockDevice();
        }
        else if (chosenAction == LoginFailurePolicy.RemediationAction.UseMasterPassword) {
            promptForMasterPassword(false);
        }
    }

    protected void promptForMasterPassword(boolean neverReturn) {

        // Checked and set under the lock, so a second call while the dialog is up returns without
        // opening another.
        synchronized (this) {
            if (dialogShowing) {
                return;
            }
            dialogShowing = true;
        }

        // the soft keyboard is forced unless the hardware keyboard is known to be available
        final boolean forceVirtualKeyboard = getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setWidth(300);
        input.setHint(AppResources.String.enter_your_password);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setTitle(AppResources.String.enter_master_password_title);
        alert.setMessage(AppResources.String.enter_master_password_desc);
        // Only a dialog opened with neverReturn true can be cancelled with back, and cancelling
        // just clears dialogShowing.
        alert.setCancelable(neverReturn);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String password = input.getText().toString();
                    // An empty entry calls neither hook, but the finally block still runs and the
                    // dialog closes, so the prompt has to be requested again.
                    if (password.length() == 0) {
                        return;
                    }
                    if (verifyMasterPassword(LoginGuardActivity.this, password)) {
                        onMasterPasswordAccepted();
                    }
                    else {
                        onMasterPasswordRejected();
                    }
                } finally {
                    // The keyboard is hidden only when it was forced open below.
                    if (forceVirtualKeyboard) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                    dialogShowing = false;
                }
            }
        });

        AlertDialog authenticatorOverlay = alert.create();
        authenticatorOverlay.show();
        // Clearing these flags lets the EditText inside the dialog take focus and bring up the
        // input method.
        authenticatorOverlay.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        authenticatorOverlay.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        if (forceVirtualKeyboard) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the soft keyboard up when no hardware keyboard is exposed; the OK
            // handler hides it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /************************************************************************************************************
     * Abstract/protected Methods
     ************************************************************************************************************/

    abstract public LoginFailurePolicy getLoginFailurePolicy();

    /**
     * Called from the dialog's OK button with a non-empty entry. True leads to
     * onMasterPasswordAccepted, false to onMasterPasswordRejected.
     */
    abstract protected boolean verifyMasterPassword(Context context, String password);

    abstract protected void onMasterPasswordRejected();

    abstract protected void onMasterPasswordAccepted();

    /************************************************************************************************************
     * Constants
     ************************************************************************************************************/

    private static final int CREATE_CREDENTIALS = 1000000;
    /**
     * Request codes sent with startActivityForResult and matched in handleActivityResult; each
     * value differs so the results cannot be confused.
     */
    protected static final int LOGIN_CHALLENGE = 1000001;
    private static final int LOGIN_FAILURE = 1000002;
    public static final int USE_MASTER_PASSWORD = 1000003;
}
