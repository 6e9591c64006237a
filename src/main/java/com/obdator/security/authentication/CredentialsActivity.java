/*
 * Abstract credential entry screen with two modes. In choose mode a new credential must pass the
 * PasswordStrength rules and then be typed again; the match is returned as a SHA-1 hex hash under
 * "AuthResult". In confirm mode the entry's hash is compared with the "AuthResult" extra of the
 * starting intent. Failures count up until the retry limit or the wipe flag ends the screen with
 * RESULT_FIRST_USER. initialize performs the Activity onCreate step, so it belongs in a subclass's
 * onCreate; setupInput follows once the views named by the two ids exist. The subclass supplies
 * resetInput, updateInputState and showRetryCount to drive its layout.
 */
package com.obdator.security.authentication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.account.PersistenceManager;
import com.obdator.security.account.PersistenceStore;
import com.obdator.security.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lets the user choose a new credential (entered twice), or confirms an entered
 * credential against the hash passed in the intent.
 */
public abstract class CredentialsActivity extends Activity implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Built from the current store in initialize; credentialsOk accepts a new credential only when
     * its check is valid.
     */
    protected PasswordStrength strengthPolicy;

    private int buttonId;
    private int editTextId;

    public enum AuthAction {
        ChooseCredentials,
        ConfirmCredentials
    }

    /**
     * initialAction is fixed by the intent. currentAction moves from ChooseCredentials to
     * ConfirmCredentials after a valid first entry, and it is the one saved across recreation.
     */
    private AuthAction initialAction;
    private AuthAction currentAction;

    /**
     * Holds the first entry while the user retypes it. It is also written to the saved-instance
     * bundle, so a recreated screen can still compare the second entry.
     */
    private String createdCredential = null;
    /**
     * retryCount starts from the intent's "authRetryCount" and is handed back in the failure and
     * cancel results, so the count carries across launches.
     */
    private int retryCount = 0;
    private boolean wipeOnFailure;
    private int maxTries = 0;

    protected void initialize(Bundle savedInstanceState, int buttonId, int editTextId) {
        // Runs the Activity onCreate step itself, so this method has to be called from a
        // subclass's onCreate.
        super.onCreate(savedInstanceState);
        PersistenceStore account = PersistenceManager.getStore();
        // Without a store the screen cancels at once, and the ids and strengthPolicy are left at
        // their defaults.
        if (account == null) {
            Logger.error("CredentialsActivity called before initializing PersistenceManager");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        this.buttonId = buttonId;
        this.editTextId = editTextId;
        strengthPolicy = new PasswordStrength(account);
    }

    protected void setupInput() {
        Intent intent = getIntent();

        // without an initial action in the intent extras, fall back to confirming credentials
        String authAction = intent.getStringExtra("AuthAction");
        // A missing action name and an unknown one both end up in confirm mode.
        if (authAction == null) {
            initialAction = AuthAction.ConfirmCredentials;
        } else {
            try {
                initialAction = AuthAction.valueOf(authAction);
            } catch (IllegalArgumentException e) {
                initialAction = AuthAction.ConfirmCredentials;
            }
        }
        currentAction = initialAction;

        retryCount = intent.getIntExtra("authRetryCount", 0);
        wipeOnFailure = intent.getBooleanExtra("FailedLoginsCanWipe", false);
        // Zero disables the count check in credentialsOk, which leaves only the wipe flag to end
        // the screen early.
        maxTries = PersistenceManager.getStore().getRetryLimit();

        // Needs the layout holding editTextId to be set already. The final call lets the subclass
        // set up its state for the initial text.
        EditText passwordInput = (EditText) findViewById(editTextId);
        passwordInput.requestFocus();
        passwordInput.setOnEditorActionListener(this);
        passwordInput.addTextChangedListener(this);
        updateInputState(passwordInput.getText().toString(), retryCount);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initialAction and wipeOnFailure are not saved; setupInput reads them from the intent
        // again.
        outState.putString("currentAuthAction", currentAction.name());
        outState.putString("createdCredential", createdCredential);
        outState.putInt("authRetryCount", retryCount);
        outState.putInt("maxTries", maxTries);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String s = savedInstanceState.getString("currentAuthAction");
        if (s != null) {
            // Only names written by onSaveInstanceState arrive here, so valueOf gets either a real
            // constant or no key at all.
            currentAction = AuthAction.valueOf(s);
        } else {
            currentAction = null;
        }

        createdCredential = savedInstanceState.getString("createdCredential");
        retryCount = savedInstanceState.getInt("authRetryCount");
        maxTries = savedInstanceState.getInt("maxTries");
    }

    protected boolean isChoosingCredentials() {
        return currentAction == AuthAction.ChooseCredentials;
    }

    @SuppressWarnings("unused")
    public void credentialsOk(View okButton) {
        EditText passwordInput = (EditText) findViewById(editTextId);
        String enteredPassword = passwordInput.getText().toString();
        // First entry of a new credential. A weak one is ignored and the field keeps its text; a
        // valid one is stored and the field is cleared for the retype.
        if (currentAction == AuthAction.ChooseCredentials) {
            if (strengthPolicy.checkPassword(enteredPassword).isValid()) {
                createdCredential = enteredPassword;
                currentAction = AuthAction.ConfirmCredentials;
                passwordInput.setText("");
            }
        }

        else {
            // the user is confirming a newly chosen credential
            if (initialAction == AuthAction.ChooseCredentials) {
                // The second entry must equal the stored one exactly. On a mismatch retryCount is
                // not touched, the subclass resets its input, and the text is selected for
                // overtyping.
                if (enteredPassword.equals(createdCredential)) {
                    Intent intent = new Intent();
                    // The caller receives only the hash, never the typed text.
                    intent.putExtra("AuthResult", hashPassword(enteredPassword));
                    setResult(RESULT_OK, intent);
                    retryCount = 0;
                    finish();
                } else {
                    resetInput();
                    passwordInput.selectAll();
                    passwordInput.requestFocus();
                }
            }

            // see if we match what is currently stored
            else {
                Intent intent = getIntent();
                // Both sides are lower-case hex strings from hashPassword, so a plain equals
                // compares them.
                if (intent.getStringExtra("AuthResult").equals(hashPassword(enteredPassword))) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    // Example: with maxTries 3 and an incoming count of 1, the first wrong entry
                    // shows a retry message at count 2, and the next wrong entry ends the screen
                    // at count 3. With wipeOnFailure set, the first wrong entry ends it.
                    retryCount++;
                    if ((maxTries > 0 && retryCount >= maxTries) || wipeOnFailure) {
                        Intent wipeIntent = new Intent();
                        wipeIntent.putExtra("authRetryCount", retryCount);
                        setResult(RESULT_FIRST_USER, wipeIntent);
                        finish();
                    } else {
                        passwordInput.selectAll();
                        // The empty string is passed instead of the field text, so the subclass
                        // shows its state as for an empty entry.
                        updateInputState("", retryCount);
                        showRetryCount(retryCount, maxTries);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void credentialsCancel(View cancelButton) {
        // The retry count is returned on cancel as well, so the caller can keep counting across
        // launches.
        Intent wipeIntent = new Intent();
        setResult(RESULT_CANCELED, wipeIntent);
        wipeIntent.putExtra("authRetryCount", retryCount);
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke so the subclass can refresh its state for the current text.
        updateInputState(s.toString(), retryCount);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // normal keyboard return gives a null event
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            // Only the key-up half of a hardware Enter press triggers a click, so one press gives
            // one click; a disabled OK button is left alone.
            Button okButton = (Button) findViewById(buttonId);
            if (okButton.isEnabled()) okButton.performClick();
        }

        // Returns true for every action, so the field never handles Enter itself.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back works only in choose mode. After a valid first entry switches to confirm, and in
        // plain confirm mode, back is consumed and the screen stays.
        if (isChoosingCredentials()) {
            super.onBackPressed();
        }
    }

    @SuppressLint("DefaultLocale")
    private static String hashPassword(String password) {
        // Stays empty if SHA-1 or UTF-8 is unavailable.
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("sha-1");
            md.update(password.getBytes("utf-8"));
            byte[] sha1 = md.digest();

            BigInteger bi = new BigInteger(1, sha1);
            // A SHA-1 digest is 20 bytes, so the format string becomes "%040x" and leading zero
            // bytes still print as zeros. Signum 1 makes BigInteger treat the bytes as a positive
            // value.
            result = String.format("%0" + (sha1.length << 1) + "x", bi).toLowerCase();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // ignore
        }

        return result;
    }

    @Override
    public void finish() {
        // The hook runs before every finish, including the early cancel in initialize and each
        // result path in credentialsOk.
        onBeforeFinish();
        super.finish();
    }

    protected void onBeforeFinish() {}

    /**
     * Called only after a mismatched second entry of a new credential.
     */
    protected abstract void resetInput();
    /**
     * Called with the current text and count after setup, on every text change, and with an empty
     * string after a wrong confirm entry.
     */
    protected abstract void updateInputState(String existingPassword, int retryCount);
    /**
     * Called only after a wrong confirm entry that does not end the screen.
     */
    protected abstract void showRetryCount(int retryCount, int maxTries);
}
