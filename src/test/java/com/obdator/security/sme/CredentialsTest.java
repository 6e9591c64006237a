package com.obdator.security.sme;

import static com.obdator.security.sme.LostDeviceRun.PASSWORD;
import static com.obdator.security.sme.LostDeviceRun.enterPin;
import static com.obdator.security.sme.LostDeviceRun.receiveSms;
import static com.obdator.security.sme.LostDeviceRun.returnResult;
import static com.obdator.security.sme.LostDeviceRun.started;
import static com.obdator.security.sme.LostDeviceRun.startedForResult;
import static com.obdator.security.sme.LostDeviceRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.account.PersistenceManager;
import com.obdator.security.account.PersistenceStore;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.authentication.Password;
import com.obdator.security.authentication.Pin;
import com.obdator.security.authentication.ProtectionMethodSettings;
import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.sme.admin.LDPLoginActivity;
import com.obdator.security.sme.admin.SettingsActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PortalServer;

/**
 * The app's own credentials (pattern, PIN or password): set, changed and reset from Settings, and
 * checked with a count of failures.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    @Test
    public void setChangeAndResetTheAppPasswordFromSettings() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            PersistenceStore store = PersistenceManager.getStore();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("Set application password", click(settings, "settings_change_application_password"));
            LoginManager manager = startedForResult(login(app), LoginManager.class);
            ProtectionMethodSettings methods = startedForResult(manager, ProtectionMethodSettings.class);
            assertNull(methods.findPreference("unlock_set_none")); // a password is required here
            click(methods, "unlock_set_pin");
            returnResult(manager, methods);
            Pin pin = startedForResult(manager, Pin.class);
            enterPin(pin, "2580");
            enterPin(pin, "2580");
            returnResult(manager, pin);
            assertEquals("PIN", store.getProtectionType());
            assertEquals(LockScreenTest.sha1("2580"), store.getAuthResult());

            // Changing it asks for the current PIN first; then a pattern.
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("Change application password", click(settings, "settings_change_application_password"));
            manager = startedForResult(login(app), LoginManager.class);
            pin = startedForResult(manager, Pin.class);
            enterPin(pin, "2580");
            returnResult(manager, pin);
            methods = startedForResult(manager, ProtectionMethodSettings.class);
            click(methods, "unlock_set_pattern");
            returnResult(manager, methods);
            LockPatternActivity pattern = startedForResult(manager, LockPatternActivity.class);
            for (String step : new String[] {"1", "2", "3", "5", "Continue", "1", "2", "3", "5", "Confirm"}) {
                press(pattern.getWindow().getDecorView(), step);
            }
            returnResult(manager, pattern);
            assertEquals("Pattern", store.getProtectionType());

            // Reset, with the account password instead of the pattern: a password of four or more.
            click(settings, "settings_reset_application_password");
            Dialog reset = ShadowDialog.getLatestDialog();
            ((EditText) reset.findViewById(R.id.currentPassword)).setText(PASSWORD);
            reset.findViewById(R.id.okPassword).performClick();
            manager = startedForResult(login(app), LoginManager.class);
            methods = startedForResult(manager, ProtectionMethodSettings.class);
            click(methods, "unlock_set_password");
            returnResult(manager, methods);
            Password password = startedForResult(manager, Password.class);
            EditText field = password.findViewById(R.id.edit_password);
            field.setText("abc");
            assertEquals("The password must have at least 4 characters.",
                    ((TextView) password.findViewById(R.id.password_instructions)).getText().toString());
            assertFalse(password.findViewById(R.id.password_continue).isEnabled());
            for (int i = 0; i < 2; i++) {
                field.setText("abcd1");
                password.findViewById(R.id.password_continue).performClick();
            }
            returnResult(manager, password);
            assertEquals("Password", store.getProtectionType());
            assertEquals(LockScreenTest.sha1("abcd1"), store.getAuthResult());
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void wrongPinsAreCountedUpToTheLimitThenTheLockScreenMakesTheUserWait() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            PersistenceStore store = PersistenceManager.getStore();
            store.setAuthResult(LockScreenTest.sha1("2580"));
            store.setProtectionType("PIN");
            LockDownActivity lock = lockAndUnlock(app);
            LoginManager manager = startedForResult(lock, LoginManager.class);
            Pin pin = startedForResult(manager, Pin.class);
            enterPin(pin, "1111");
            assertEquals("Wrong PIN (attempt 2 of 5).",
                    ((TextView) pin.findViewById(R.id.pin_message)).getText().toString());
            for (int i = 0; i < 4; i++) {
                enterPin(pin, "1111");
            }
            returnResult(manager, pin);
            assertEquals(5, store.getFailedLoginCount());
            returnResult(lock, manager);
            TextView wait = lock.findViewById(R.id.StatusLine2Text);
            waitFor("wait shown", () -> wait.getText().toString().equals("Try again in 60 minutes."));
            assertTrue(AppPreferences.getBoolean(app, "ild", false));
            AppPreferences.putBoolean(app, "ild", false); // ends the countdown's ticker
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    /** Wrong patterns drawn before a cancel add to the failures already stored. */
    @Test
    public void wrongPatternsBeforeACancelAddToTheStoredFailures() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            PersistenceStore store = PersistenceManager.getStore();
            store.setAuthResult(LockScreenTest.sha1("not drawn"));
            store.setProtectionType("Pattern");
            store.setFailedLoginCount(2);
            LoginManager manager = startedForResult(lockAndUnlock(app), LoginManager.class);
            LockPatternActivity pattern = startedForResult(manager, LockPatternActivity.class);
            for (String step : new String[] {"1", "2", "3", "5", "Confirm", "Cancel"}) {
                press(pattern.getWindow().getDecorView(), step);
            }
            returnResult(manager, pattern);
            assertEquals(3, store.getFailedLoginCount());
            AppPreferences.putBoolean(app, "ild", false);
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    /** Locks the device by an SMS command, then presses the lock screen's unlock button. */
    private static LockDownActivity lockAndUnlock(Application app) throws Exception {
        AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
        receiveSms(app, "+15551234567", "lock " + PASSWORD);
        waitFor("locked", () -> AppPreferences.getBoolean(app, "ild", false));
        LockDownActivity lock = Robolectric.buildActivity(LockDownActivity.class).setup().get();
        lock.findViewById(R.id.Button1).performClick();
        return lock;
    }

    /** Clicks the preference; returns its title. */
    private static String click(PreferenceActivity screen, String key) {
        Preference item = screen.findPreference(key);
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        return item.getTitle().toString();
    }

    /** The credentials screen Settings opens. */
    private static Activity login(Application app) throws InterruptedException {
        return Robolectric.buildActivity(LDPLoginActivity.class, started(app, LDPLoginActivity.class)).setup().get();
    }

    /** Clicks the view showing exactly this text. */
    private static boolean press(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (press(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
