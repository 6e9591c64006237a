/*
 * Sets up and checks the app's own lock (pattern, PIN or password) and keeps the failed-attempt
 * count across runs through the PersistenceStore registered with PersistenceManager. onCreate
 * loads the stored state and then takes one of four paths. It opens ProtectionMethodSettings so a
 * method can be chosen, finishes at once when no protection is set, finishes with
 * RESULT_FIRST_USER when the failure limit is already reached, or starts the confirmation screen
 * for the stored method. onActivityResult drives the rest by request code: a chosen method opens
 * its creation screen, a created credential is persisted, and a confirmation result clears or
 * raises the failure count, sometimes leading on to a new setup. authResult, protectionType and
 * failedLoginCount are kept in step with the store, which must be set before this activity starts.
 */
package com.obdator.security.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.security.AppResources;
import com.obdator.security.account.PersistenceManager;
import com.obdator.security.account.PersistenceStore;
import com.obdator.security.logging.Logger;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * The LoginManager sets up and confirms the app's own protection method (pattern, PIN or password)
 * and keeps track of failed login attempts.
 *
 * Request codes used with startActivityForResult:
 *  0 - choose protection method, 1 - create pattern, 2 - create password, 3 - create PIN,
 *  4/5 - confirm pattern, 6/7 - confirm PIN or password.
 */
public class LoginManager extends Activity
{
    public enum ProtectionType
    {
        None,
        Pattern,
        PIN,
        Password
    }

    public enum RequestedAction
    {
        /**
         * Requested in order to start the process of selecting an app password and credentials
         */
        CreateCredentials,

        /**
         * Requested by a calling context that wants to verify the stored credentials
         */
        AuthenticateUsingCredentials
    }

    /**
     * Built from the store in loadPersistedState. It supplies the failure limit, minimum quality
     * and minimum pattern length used below, and is null until that call.
     */
    private PasswordStrength policy;
    /**
     * Mirrors the stored protection type. None means there is nothing to challenge.
     */
    private ProtectionType protectionType = ProtectionType.None;
    /**
     * The stored credential result. Null or empty counts as no credentials set up, which steers
     * both parseRequestedAction and onCreate toward creation.
     */
    private String authResult = null;
    private int   failedLoginCount = 0;                 /* Compared to a policy max, and is persisted. */




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stays RESULT_OK on every path that hands off to another screen or finishes by itself.
        // Only the too-many-failures branch changes it, so the check at the end finishes just that
        // case.
        int result = Activity.RESULT_OK;


        // If the persistence framework was never initialized there is nothing to work with, so cancel.
        //
        if (PersistenceManager.getStore() == null)
        {
            Logger.error("onCreate called before persistence initialized");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }


        Intent request = getIntent();

        // Must run before parseRequestedAction, whose fallback reads authResult, and before any
        // use of policy.
        loadPersistedState();


        RequestedAction requestedAction = parseRequestedAction();
        boolean forceReset = request.getBooleanExtra("ForceReset", false);


        boolean hasResult = (authResult != null) && (authResult.length() > 0);

        // Setup runs when creation is requested and either no result is stored or the type is
        // None, or whenever ForceReset is set, even for an authentication request. Example:
        // CreateCredentials with a stored PIN goes to the final branch and first confirms the PIN
        // with request code 7.
        if ( (requestedAction == RequestedAction.CreateCredentials && (!hasResult || (protectionType == ProtectionType.None))) || forceReset)
        {
            // App is not protected yet, so let the user choose a protection method.
            //
            Intent choice = new Intent(LoginManager.this, ProtectionMethodSettings.class);

            // Use the current password quality level as a minimum for creating a lock method.
            //
            choice.putExtra("MinimumQuality", policy.getPasswordQuality());

            if (request.getBooleanExtra("RequireAuthentication", false))
            {
                choice.putExtra("RequireAuthentication", true);
            }

            // Request code 0. onActivityResult handles the chosen method and starts the matching
            // creation screen.
            startActivityForResult(choice, 0);
        }
        else if (protectionType == ProtectionType.None)
        {
            // No protection is set up, so there is nothing to challenge.
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            // The reset interval is in seconds, so it is multiplied by 1000 before being compared
            // with the stored millisecond time. Example: an interval of 300 and a last failure at
            // T reset the count once the clock passes T+300000. A missing or 0 interval never
            // resets, and neither does a stored failure time of 0.
            if (failedLoginCount > 0)
            {
                // Reset the failed count once the reset interval (in seconds) has passed since the last failure.

                long retryAfter = request.getLongExtra("FailedLoginResetInterval", 0);
                boolean releaseExtension = retryAfter > 0;

                if (releaseExtension)
                {
                    long lastFailure = PersistenceManager.getStore().getLastFailureTime();

                    if (lastFailure > 0)
                    {
                        if ((retryAfter * 1000 + lastFailure) < System.currentTimeMillis())
                        {
                            failedLoginCount = 0;
                            // A total of 0 rewrites only the stored count; recordFailedAttempts
                            // leaves the last failure time as it was.
                            recordFailedAttempts(failedLoginCount);
                        }
                    }
                }
            }

            int maxCount = policy.getMaximumFailedAttempts();
            // A maximum of 0 means no limit, so the challenge always starts. Example: with limit 5
            // and a stored count of 5, no challenge is shown and the activity finishes with
            // RESULT_FIRST_USER.
            if ((maxCount != 0) && (failedLoginCount >= maxCount))
            {
                // Too many failed attempts already.
                result = Activity.RESULT_FIRST_USER;
            }
            else
            {
                boolean enforceWipe = request.getBooleanExtra("WipeOnTooManyLoginFailures", false);

                // The wipe flag changes how many tries the challenge screen gets and how failures
                // are counted in onActivityResult.
                startProtectionChallenge(requestedAction, enforceWipe);
            }
        }


        if (result != Activity.RESULT_OK)
        {
            setResult(result);
            finish();
        }
    }

    /*
       Parses the requested action provided by the requesting context, or if it is unknown, defaults
       to an operation based on whether credentials have already been stored.
     */
    private RequestedAction parseRequestedAction()
    {
        String action = getIntent().getStringExtra("RequestedAction");

        RequestedAction requestedAction;

        boolean hasResult = (authResult != null) && (authResult.length() > 0);

        try
        {
            // valueOf throws NullPointerException when the extra is absent and
            // IllegalArgumentException for an unknown name; both lead to the fallback below.
            requestedAction = RequestedAction.valueOf(action);
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            Logger.warn(LoginManager.class.getSimpleName(), "Got unknown requested action=" + action);

            // Fall back to creation only if no credentials have been stored yet
            requestedAction = hasResult ? RequestedAction.AuthenticateUsingCredentials : RequestedAction.CreateCredentials;
        }
        return requestedAction;
    }


    /**
     * Starts the challenge for the protection method the user has set up.
     *
     * @param requestedAction An enum value telling why the LoginManager was called
     * @param wipe            A flag indicating whether failed logins can wipe the device.
     */
    private void startProtectionChallenge(RequestedAction requestedAction, boolean wipe)
    {
        if (protectionType == ProtectionType.Pattern)
        {
            // Uses LockPatternActivity's compare action with authResult as the stored pattern to
            // check against.
            Intent authToFactory = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
            authToFactory.putExtra(LockPatternActivity.EXTRA_PATTERN, authResult);

            // With wipe set, the pattern screen gets one try per launch, so each failure comes
            // back here to be counted and shown. Otherwise it gets the attempts left: limit 5 with
            // 2 stored failures gives 3. A value of 0 or less adds no retry extra.
            int retries = wipe ? 1 : policy.getMaximumFailedAttempts() - failedLoginCount;

            if (retries > 0)
            {
                authToFactory.putExtra(LockPatternActivity.EXTRA_MAX_RETRY, retries);
            }

            boolean stealth = PersistenceManager.getStore().isStealthPasswordEntry();

            authToFactory.putExtra(LockPatternActivity.EXTRA_STEALTH_MODE, stealth);

            // Code 5 marks a confirmation that leads on to creating new credentials, and code 4 a
            // plain authentication. onActivityResult tells them apart.
            int authRequest = requestedAction == RequestedAction.CreateCredentials ? 5 : 4;

            startActivityForResult(authToFactory, authRequest);
        }
        else if (protectionType == ProtectionType.Password || protectionType == ProtectionType.PIN)
        {
            Class<?> dest = (protectionType == ProtectionType.Password) ? Password.class : Pin.class;
            Intent authToFactory = new Intent(LoginManager.this, dest);
            authToFactory.putExtra("AuthAction", CredentialsActivity.AuthAction.ConfirmCredentials.name());
            authToFactory.putExtra("AuthResult", authResult);
            // The screen starts from the running count. On a plain cancel, its returned
            // "authRetryCount" becomes the new total.
            authToFactory.putExtra("authRetryCount", failedLoginCount);
            authToFactory.putExtra("FailedLoginsCanWipe", wipe);

            int authRequest;

            // PIN and password use the same request codes
            if (requestedAction == RequestedAction.CreateCredentials)
            {
                authRequest = 7;
            }
            else
            {
                authRequest = 6;
            }
            startActivityForResult(authToFactory, authRequest);
        }
        else
        {
            // Any other type, None included, has no challenge screen, so the caller gets
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /*
        Stores the failed count, credentials result and protection type.
     */
    private void persistAuthState()
    {
        // Writes all three shared fields together with the save time. Each call comes after a new
        // method has been chosen or created, with the count already set to 0.
        PersistenceStore store = PersistenceManager.getStore();

        store.setFailedLoginCount(failedLoginCount);
        store.setAuthResult(authResult);
        // Stored by enum name so loadPersistedState can parse it back with valueOf.
        store.setProtectionType(protectionType.name());
        store.setCredentialsSavedTime(System.currentTimeMillis());
    }

    private void recordFailedAttempts(int total)
    {
        PersistenceStore store = PersistenceManager.getStore();

        store.setFailedLoginCount(total);

        // The failure time is stamped only for a positive total. Clearing the count keeps the last
        // failure time, which onCreate's reset window measures from.
        if (total > 0)
        {
            store.setLastFailureTime(System.currentTimeMillis());
        }
    }

    private void recordSuccess()
    {
        PersistenceStore store = PersistenceManager.getStore();
        // Records only the success time; callers clear the failure count on their own.
        store.setLastSuccessTime(System.currentTimeMillis());
    }

    /*
    Simple read for authentication state
    */
    private void loadPersistedState()
    {
        PersistenceStore store = PersistenceManager.getStore();

        authResult = store.getAuthResult();

        // A null result means no credentials exist, so the stored count and type are not read.
        if (authResult == null)
        {
            failedLoginCount = 0;
            protectionType = ProtectionType.None;
        }
        else
        {
            failedLoginCount = store.getFailedLoginCount();
            String protectionTypeString = store.getProtectionType();

            try
            {
                // A stored name that is not a ProtectionType falls back to None, which onCreate
                // treats as unprotected.
                protectionType = ProtectionType.valueOf(protectionTypeString);
            }
            catch (IllegalArgumentException e)
            {
                protectionType = ProtectionType.None;
            }
        }

        // Rebuilt on every load, so its limits follow the current store contents.
        policy = new PasswordStrength(store);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Codes 0 to 3 come from the method chooser and the creation screens. Codes 4 and up come
        // from the confirmation screens, where the pair chosen in startProtectionChallenge says
        // whether setup follows.
        switch (requestCode)
        {
            case 0:     // protection method chosen

                if (resultCode == RESULT_OK)
                {
                    String typeName = data.getStringExtra("ProtectionType");
                    ProtectionType desiredProtectionMethod;

                    try
                    {
                        // An unrecognized name becomes None, which the branch below saves as no
                        // protection.
                        desiredProtectionMethod = ProtectionType.valueOf(typeName);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Logger.debug("ChooseCredentials got an unexpected protection type of " + typeName);
                        desiredProtectionMethod = ProtectionType.None;
                    }

                    if (desiredProtectionMethod == ProtectionType.Pattern)
                    {
                        Intent setPattern = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, LoginManager.this, LockPatternActivity.class);

                        if (policy != null)
                        {
                            int maxAttempts = policy.getMaximumFailedAttempts();
                            // A limit of 0 means no limit, so no retry extra is passed to the
                            // pattern screen.
                            if (maxAttempts > 0)
                            {
                                setPattern.putExtra(LockPatternActivity.EXTRA_MAX_RETRY,
                                        maxAttempts);
                            }

                            // Keep the minimum pattern length within [1,9].
                            //
                            int keyLength = policy.getPasswordMinimumLength();
                            // Example: a policy minimum of 12 is sent as 9, and a minimum of 0 is
                            // sent as 1.
                            if (keyLength > 9)
                            {
                                keyLength = 9;
                            }
                            else if (keyLength < 1)
                            {
                                keyLength = 1;
                            }
                            setPattern.putExtra(LockPatternActivity.EXTRA_MIN_WIRED_DOTS, keyLength);
                        }

                        startActivityForResult(setPattern, 1);
                    }
                    else if (desiredProtectionMethod == ProtectionType.PIN)
                    {
                        Intent setPin = new Intent(LoginManager.this, Pin.class);
                        setPin.putExtra("AuthAction", CredentialsActivity.AuthAction.ChooseCredentials.name());
                        startActivityForResult(setPin, 3);
                    }
                    else if (desiredProtectionMethod == ProtectionType.Password)
                    {
                        Intent setPassword = new Intent(LoginManager.this, Password.class);
                        setPassword.putExtra("AuthAction", CredentialsActivity.AuthAction.ChooseCredentials.name());
                        startActivityForResult(setPassword, 2);
                    }
                    else if (desiredProtectionMethod == ProtectionType.None)
                    {
                        // Saves None with a count of 0 and writes authResult back as it is, then
                        // returns RESULT_OK without any credential screen.
                        protectionType = ProtectionType.None;
                        failedLoginCount = 0;
                        persistAuthState();
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                    else
                    {
                        Logger.debug(LoginManager.class.getSimpleName(), "ChooseCredentials protection type not handled: " + desiredProtectionMethod.toString());
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;


            case 1:     // pattern created

                if (resultCode == RESULT_OK)
                {
                    // The pattern screen returns the new pattern in EXTRA_PATTERN. It becomes
                    // authResult and is later handed back for comparison in
                    // startProtectionChallenge.
                    authResult = data.getStringExtra(LockPatternActivity.EXTRA_PATTERN);

                    protectionType = ProtectionType.Pattern;
                    failedLoginCount = 0;
                    persistAuthState();

                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;



            case 2:     // password created
            case 3:     // PIN created

                if (resultCode == RESULT_OK)
                {
                    authResult = data.getStringExtra("AuthResult");

                    // The request code shows which screen answered: 3 was started for the PIN
                    // screen and 2 for the password screen.
                    protectionType = (requestCode == 3) ? ProtectionType.PIN : ProtectionType.Password;
                    failedLoginCount = 0;
                    persistAuthState();

                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;



            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

                // 4 and 5 come from the pattern screen, the rest from the PIN and password screens.
                boolean confirmingPattern = (requestCode == 4 || requestCode == 5);

                if (resultCode == RESULT_OK)
                {
                    // Success clears both the field and the stored count and stamps the success
                    // time before deciding what comes next.
                    failedLoginCount = 0;
                    recordFailedAttempts(0);
                    recordSuccess();

                    // These confirmations were made in order to set up new credentials.
                    boolean nextIsCredentialSetup = requestCode == 7 ||
                            requestCode == 9 ||
                            requestCode == 5;

                    // Codes 5, 7 and 9 mark a confirmation made on the way to new credentials, so
                    // the method chooser opens again with code 0, just as onCreate's setup branch
                    // does.
                    if (nextIsCredentialSetup)
                    {
                        Intent choice = new Intent(LoginManager.this, ProtectionMethodSettings.class);

                        // Use the current password quality level as a minimum for creating a lock method.
                        //
                        choice.putExtra("MinimumQuality", policy.getPasswordQuality());

                        if (getIntent().getBooleanExtra("RequireAuthentication", false))
                        {
                            choice.putExtra("RequireAuthentication", true);
                        }

                        startActivityForResult(choice, 0);
                    }
                    else
                    {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                }
                else
                {
                    // Too many failures: the pattern screen reports 2, the PIN and password screens RESULT_FIRST_USER.
                    if ( (confirmingPattern && (resultCode == 2)) ||
                         (!confirmingPattern && (resultCode == RESULT_FIRST_USER)) )
                    {
                        // Read from the original intent, the same flag that decided in
                        // startProtectionChallenge whether the screen got one try or all remaining
                        // tries.
                        boolean wipe = getIntent().getBooleanExtra("WipeOnTooManyLoginFailures", false);

                        if (wipe)
                        {
                            // With wipe, each launch allowed one try, so each exhausted result is
                            // one more failure. Example: limit 5 and count 2 become 3, the dialog
                            // reports 3 failed with 2 left, and OK starts the next try.
                            failedLoginCount++;
                        }
                        else
                        {
                            // Without wipe, the screen already used every remaining try, so the
                            // count jumps to the limit.
                            failedLoginCount = policy.getMaximumFailedAttempts();
                        }

                        recordFailedAttempts(failedLoginCount);

                        // Without wipe, the count now equals the limit, so this path always
                        // finishes with RESULT_FIRST_USER. With wipe, the dialog appears until the
                        // limit is reached.
                        if (failedLoginCount < policy.getMaximumFailedAttempts())
                        {
                            if (wipe)
                            {
                                showLoginFailureDialog(failedLoginCount, policy.getMaximumFailedAttempts());
                            }
                        }
                        else
                        {
                            setResult(RESULT_FIRST_USER, new Intent());
                            finish();
                        }
                    }
                    else
                    {
                        // On a plain cancel the pattern screen reports the failures of this session,
                        // the PIN and password screens their running count. Without data,
                        // the stored count is left as it was.
                        if (data != null)
                        {
                            if (confirmingPattern)
                            {
                                // Example: a stored 2 plus 1 from the pattern screen gives 3,
                                // while a PIN screen returning 3 also sets the count to 3.
                                failedLoginCount += data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);
                            }
                            else
                            {
                                failedLoginCount = data.getIntExtra("authRetryCount", 0);
                            }
                            recordFailedAttempts(failedLoginCount);
                        }

                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
        }

    }

    /**
     * The dialog cannot be cancelled, so the only way on is OK. That re-reads the requested action
     * and starts another one-try challenge with wipe on.
     */
    private void showLoginFailureDialog(int totalFailed, int maximumFailedAttempts)
    {
        // Called only while failures are below the limit, so remaining tries are positive and the
        // message is never null here.
        String countMessage = buildWipeCountdownMessage(this, totalFailed, maximumFailedAttempts);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.String.login_failure);
        builder.setMessage(countMessage).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                RequestedAction requestedAction = parseRequestedAction();
                LoginManager.this.startProtectionChallenge(requestedAction, true);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Picks one of four strings by whether the failed count and the remaining count are each
     * exactly 1, and formats both numbers into it. Returns null when no tries remain. Example: 1
     * failed of 5 uses singular_plural with (1, 4), and 4 of 5 uses plural_singular with (4, 1).
     */
    public static String buildWipeCountdownMessage(Context context, int totalFailed, int maximumFailedAttempts)
    {
        String countMessage = null;
        int remainingTries = maximumFailedAttempts - totalFailed;

        if (remainingTries > 0)
        {
            int stringId;

            if (totalFailed == 1)
            {
                stringId = remainingTries == 1 ? AppResources.String.login_failure_wipe_countdown_singular_singular :
                        AppResources.String.login_failure_wipe_countdown_singular_plural;
            }
            else
            {
                stringId = remainingTries == 1 ? AppResources.String.login_failure_wipe_countdown_plural_singular :
                        AppResources.String.login_failure_wipe_countdown_plural_plural;
            }

            countMessage = context.getString(stringId, totalFailed, remainingTries);
        }

        return countMessage;
    }
}
