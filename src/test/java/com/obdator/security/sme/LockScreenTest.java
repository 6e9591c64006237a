package com.obdator.security.sme;

import static com.obdator.security.sme.LostDeviceRun.PASSWORD;
import static com.obdator.security.sme.LostDeviceRun.answerPrompt;
import static com.obdator.security.sme.LostDeviceRun.receiveSms;
import static com.obdator.security.sme.LostDeviceRun.received;
import static com.obdator.security.sme.LostDeviceRun.started;
import static com.obdator.security.sme.LostDeviceRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdator.engine.ActiveProtectionService;
import com.obdator.security.account.PersistenceManager;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.authentication.Pin;
import com.obdator.security.camera.CameraActivity;
import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.sme.admin.DevicePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;

import standin.PortalServer;

/**
 * The lost-device lock screen: when it comes up, what it shows, how it unlocks, and the lockout
 * and wipe when attempts run out.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void shownWhenTheAppOpensLockedAndAgainWhenAnotherAppComesToTheFront() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        ServiceController<ActiveProtectionService> shields = null;
        try {
            AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
            receiveSms(app, "+15551234567", "lock " + PASSWORD);
            waitFor("locked", () -> AppPreferences.getBoolean(app, "ild", false));
            // The app opened while locked, as after a restart.
            Robolectric.buildActivity(MainActivity.class).setup();
            ActivityController<LockDownActivity> lock =
                    Robolectric.buildActivity(LockDownActivity.class, started(app, LockDownActivity.class)).setup();
            assertFalse(lock.get().isFinishing());

            // The user leaves it for another app; the shields' foreground monitor brings it back.
            lock.pause().stop();
            ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                    "com.example.other", 4321, new String[] {"com.example.other"});
            other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            other.uid = 10999;
            shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
            shields = Robolectric.buildService(ActiveProtectionService.class).create();
            started(app, LockDownActivity.class);
        } finally {
            if (shields != null) {
                shields.destroy();
            }
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void aNewSimCardLocksUntilTheAccountPasswordAcceptsIt() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            ShadowTelephonyManager radio = shadowOf(app.getSystemService(TelephonyManager.class));
            radio.setSimSerialNumber("8901OWNER");
            AppPreferences.putBoolean(app, "PREF_LOST_DEVICE_WATCH_SIMCARD", false); // as the app starts without admin
            NewLdpActivity ldp = Robolectric.buildActivity(NewLdpActivity.class).setup().get();
            ldp.findViewById(R.id.ldpSimLockBox).findViewById(R.id.tbToggleButton).performClick();
            answerPrompt(PASSWORD);
            waitFor("SIM watched", () -> AppPreferences.getBoolean(app, "PREF_LOST_DEVICE_WATCH_SIMCARD", false));

            radio.setSimSerialNumber("8901OTHER");
            app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
            LockDownActivity lock = Robolectric.buildActivity(LockDownActivity.class, started(app, LockDownActivity.class)).setup().get();
            assertEquals("SIMCARDLOCK", LdpLog.getEntryPhone(app, LdpLog.getEntryCount(app) - 1));
            lock.findViewById(R.id.Button1).performClick();
            answerPrompt(PASSWORD);
            assertTrue(lock.isFinishing());

            app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AppPreferences.getBoolean(app, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false));
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void showsTheMessageAndUnlocksWithTheAppPinOrTheAccountPassword() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
            PersistenceManager.getStore().setAuthResult(sha1("2580")); // the app PIN, as set up
            PersistenceManager.getStore().setProtectionType("PIN");
            receiveSms(app, "+15551234567", "lock " + PASSWORD);
            waitFor("locked", () -> AppPreferences.getBoolean(app, "ild", false));
            LockDownActivity lock = Robolectric.buildActivity(LockDownActivity.class).setup().get();
            assertEquals(View.GONE, lock.findViewById(R.id.LockMessageLayout).getVisibility());
            new LostDeviceCommandProcessor().processCommand(app, 5, 701, "Reward if found", "", new Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Reward if found", ((TextView) lock.findViewById(R.id.LockMessageText)).getText().toString());

            lock.findViewById(R.id.btnEmergency).performClick();
            assertEquals("com.android.phone/.EmergencyDialer",
                    shadowOf(lock).getNextStartedActivityForResult().intent.getComponent().flattenToShortString());

            lock.findViewById(R.id.Button1).performClick(); // Unlock: the app PIN is asked for
            LoginManager login = LostDeviceRun.startedForResult(lock, LoginManager.class);
            Pin pin = LostDeviceRun.startedForResult(login, Pin.class);
            LostDeviceRun.enterPin(pin, "2580");
            LostDeviceRun.returnResult(login, pin);
            LostDeviceRun.returnResult(lock, login);
            assertFalse(AppPreferences.getBoolean(app, "ild", false));

            receiveSms(app, "+15551234567", "lock " + PASSWORD);
            waitFor("locked again", () -> AppPreferences.getBoolean(app, "ild", false));
            lock = Robolectric.buildActivity(LockDownActivity.class).setup().get();
            lock.findViewById(R.id.Button2).performClick(); // Forgot password: the account password
            answerPrompt(PASSWORD);
            assertTrue(lock.isFinishing());
            assertFalse(AppPreferences.getBoolean(app, "ild", false));
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void wrongAccountPasswordsLockTheScreenOutForAnHour() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            LockDownActivity lock = lockedScreen(app);
            for (int i = 0; i < 5; i++) {
                lock.findViewById(R.id.Button1).performClick();
                answerPrompt("wrong-password");
            }
            TextView wait = lock.findViewById(R.id.StatusLine2Text);
            waitFor("countdown shown", () -> wait.getText().toString().equals("Try again in 60 minutes."));
            assertFalse(lock.findViewById(R.id.Button1).isEnabled());
            // Coming back to the screen does not end the lockout; once its time has passed, it ends.
            assertFalse(Robolectric.buildActivity(LockDownActivity.class).setup().get().findViewById(R.id.Button1).isEnabled());
            PersistenceManager.getStore().setLockoutTime(System.currentTimeMillis() - 1);
            assertTrue(Robolectric.buildActivity(LockDownActivity.class).setup().get().findViewById(R.id.Button1).isEnabled());
            assertEquals(0, PersistenceManager.getStore().getMasterPasswordFailedAttempts());
            AppPreferences.putBoolean(app, "ild", false); // ends the countdown's ticker
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void theDeviceIsWipedWhenThePolicysAttemptsRunOut() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            new DevicePolicy(6, 3, 0, 0).save(app); // the portal's policy: wipe after three failures
            LockDownActivity lock = lockedScreen(app);
            TextView warning = lock.findViewById(R.id.StatusLine2Text);
            lock.findViewById(R.id.Button1).performClick();
            answerPrompt("wrong-password");
            assertEquals("1 failed attempt. The device will be wiped after 2 more.", warning.getText().toString());
            lock.findViewById(R.id.Button1).performClick();
            answerPrompt("wrong-password");
            assertEquals(0, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
            lock.findViewById(R.id.Button1).performClick();
            answerPrompt("wrong-password");
            assertEquals(1, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
            // Until it is done, the lock screen tries again each time it opens.
            Robolectric.buildActivity(LockDownActivity.class).setup();
            assertEquals(2, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    @Config(shadows = ShadowFailedUnlocks.class)
    public void deviceAdminEventsEndTheLockAndPhotographRepeatedFailures() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            ComponentName admin = new ComponentName(app, WrDeviceAdminReceiver.class);
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            AppPreferences.putBoolean(app, "PREF_LOST_DEVICE_POLICY_SETTING", true);
            AppPreferences.putBoolean(app, "PREF_SIMCARD_POLICY_SETTING", true);
            shadowOf(dpm).setActiveAdmin(admin); // the user accepts the app as device admin
            adminEvent(app, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
            assertTrue(AppPreferences.getBoolean(app, "PREF_DEVICE_ADMINISTRATION_ENABLED", false));
            assertTrue(AppPreferences.getBoolean(app, "PREF_SHIELDS_LOST_PHONE", false));
            assertTrue(AppPreferences.getBoolean(app, "PREF_LOST_DEVICE_WATCH_SIMCARD", false));

            AppPreferences.putBoolean(app, "PREF_MUGSHOT_ON_FAILED_DEVICE_UNLOCK", true); // after 3, by default
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            LostDeviceRun.placeDevice(app, 51.5);
            ShadowFailedUnlocks.failedUnlocks = 2;
            adminEvent(app, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
            assertNull(shadowOf(app).getNextStartedActivity());
            ShadowFailedUnlocks.failedUnlocks = 3;
            adminEvent(app, DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started(app, CameraActivity.class)).setup().get();
            SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
            for (SurfaceHolder.Callback surface : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                surface.surfaceCreated(preview.getHolder()); // the preview comes up
            }
            assertTrue(camera.isFinishing());
            waitFor("photo sent", () -> received(portal, "capture-locate-response", "\"failedLoginCount\":3"));

            // The device's own lock screen, secured and passed, ends a lost-device lock.
            receiveSms(app, "+15551234567", "lock " + PASSWORD);
            waitFor("locked", () -> AppPreferences.getBoolean(app, "ild", false));
            dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            shadowOf(dpm).setActivePasswordSufficient(true);
            shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
            adminEvent(app, DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
            assertFalse(AppPreferences.getBoolean(app, "ild", false));

            // A changed device password keeps the lost-device shields on only while it is sufficient.
            adminEvent(app, DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
            assertTrue(AppPreferences.getBoolean(app, "PREF_SHIELDS_LOST_PHONE", false));
            shadowOf(dpm).setActivePasswordSufficient(false);
            adminEvent(app, DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
            assertFalse(AppPreferences.getBoolean(app, "PREF_SHIELDS_LOST_PHONE", false));
            adminEvent(app, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
            assertFalse(AppPreferences.getBoolean(app, "PREF_DEVICE_ADMINISTRATION_ENABLED", true));
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    /** The system tells the app's device admin receiver of an event. */
    private static void adminEvent(Application app, String action) {
        new WrDeviceAdminReceiver().onReceive(app, new Intent(action).setComponent(new ComponentName(app, WrDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Locked by an SMS command; the lock screen as the app opens it. */
    private static LockDownActivity lockedScreen(Application app) throws Exception {
        AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
        receiveSms(app, "+15551234567", "lock " + PASSWORD);
        waitFor("locked", () -> AppPreferences.getBoolean(app, "ild", false));
        return Robolectric.buildActivity(LockDownActivity.class).setup().get();
    }

    static String sha1(String text) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))));
    }
}
