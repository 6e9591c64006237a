package com.obdator.security.sme;

import static com.obdator.security.sme.LostDeviceRun.PASSWORD;
import static com.obdator.security.sme.LostDeviceRun.answerPrompt;
import static com.obdator.security.sme.LostDeviceRun.received;
import static com.obdator.security.sme.LostDeviceRun.receiveSms;
import static com.obdator.security.sme.LostDeviceRun.started;
import static com.obdator.security.sme.LostDeviceRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.obdator.security.lockscreen.LockDownActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.PortalServer;

/**
 * Lost-device protection: its settings and log, and the remote commands that reach it by SMS,
 * from the portal's command queue and by push.
 */
@RunWith(RobolectricTestRunner.class)
public class LostDeviceTest {
    private static final String OWNER = "+15551234567";

    @Test
    public void settingsTurnProtectionOnBehindPasswordAndLogClears() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            NewLdpActivity ldp = Robolectric.buildActivity(NewLdpActivity.class).setup().get();
            CompoundButton toggle = (CompoundButton) ldp.findViewById(R.id.ldpPhoneProtectionBox)
                    .findViewById(R.id.tbToggleButton);
            toggle.performClick();
            answerPrompt("wrong-password");
            waitFor("wrong password refused", () -> ShadowToast.getTextOfLatestToast() != null);
            assertFalse(AppPreferences.getBoolean(app, "PREF_SHIELDS_LOST_PHONE", false));
            answerPrompt(PASSWORD);
            waitFor("protection on", () -> AppPreferences.getBoolean(app, "PREF_SHIELDS_LOST_PHONE", false));
            assertTrue(toggle.isChecked());
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());

            LdpLog.clearEntries(app);
            LdpLog.addEntry(app, 1, "SIMCARDLOCK");
            LdpLog.addEntry(app, 4, "+15551234567");
            ldp.findViewById(R.id.buttonBarButton1).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            LDPLogActivity log = (LDPLogActivity) Robolectric.buildActivity(LDPLogActivity.class, open).setup().get();
            ListView rows = log.findViewById(R.id.threatListView);
            assertEquals(2, rows.getAdapter().getCount());
            shadowOf(log).clickMenuItem(1);
            assertEquals(0, rows.getAdapter().getCount());
            assertEquals(View.VISIBLE, log.findViewById(R.id.threatEmptyText).getVisibility());
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void smsCommandsNeedTheAccountPasswordAndAnswerTheSender() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
            shadowOf(app.getSystemService(DevicePolicyManager.class))
                    .setActiveAdmin(new ComponentName(app, WrDeviceAdminReceiver.class));
            LostDeviceRun.placeDevice(app, 48.5);
            ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
            LdpLog.clearEntries(app);

            receiveSms(app, OWNER, "lock " + PASSWORD);
            waitFor("lock answered", () -> replied(radio, "Your device has been locked."));
            LockDownActivity lock = Robolectric.buildActivity(LockDownActivity.class).setup().get();
            assertFalse(lock.isFinishing());
            receiveSms(app, OWNER, "unlock " + PASSWORD);
            waitFor("unlock answered", () -> replied(radio, "Your device has been unlocked."));
            assertFalse(AppPreferences.getBoolean(app, "ild", false));
            assertTrue(lock.isFinishing());

            // Commands are checked one after another: the locate answer comes after the refusal.
            receiveSms(app, OWNER, "lock wrong-password");
            receiveSms(app, OWNER, "locate " + PASSWORD);
            waitFor("located", () -> replied(radio, "maps?q=48.5"));
            assertFalse(AppPreferences.getBoolean(app, "ild", false));

            receiveSms(app, OWNER, "scream " + PASSWORD);
            waitFor("screaming", () -> AppPreferences.getBoolean(app, "is", false));
            receiveSms(app, OWNER, "find " + PASSWORD);
            waitFor("finding", () -> AppPreferences.getBoolean(app, "if", false));
            receiveSms(app, OWNER, "wipe " + PASSWORD);
            waitFor("wipe answered", () -> replied(radio, "Your device is being wiped."));
            Robolectric.buildActivity(LockDownActivity.class, started(app, LockDownActivity.class)).setup();
            assertEquals(1, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());

            int[] types = {1, 7, 4, 3, 6, 2};
            assertEquals(types.length, LdpLog.getEntryCount(app));
            for (int i = 0; i < types.length; i++) {
                assertEquals(types[i], LdpLog.getEntryType(app, i));
            }
            for (int type : new int[] {8, 18, 10, 9, 17, 11}) {
                waitFor("reported " + type, () -> received(portal, "add-activity", "\"activityTypeId\":" + type + ","));
            }
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void portalQueueAndPushRunCommandsAndAcknowledgeThem() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
            LostDeviceRun.placeDevice(app, -33.9);
            portal.queueCommand(601, 5, "Reward if found: 555 0100");
            portal.queueCommand(602, 1, "");

            app.sendBroadcast(new Intent("COMMAND_POLL")); // the poll alarm
            runService(app, "ACTION_COMMAND_POLL");
            waitFor("lock message set", () -> "Reward if found: 555 0100".equals(
                    AppPreferences.getString(app, "PREF_LOST_DEVICE_SMS_TEXT", "")));
            assertTrue(AppPreferences.getBoolean(app, "ild", false));
            waitFor("located", () -> received(portal, "locate-response", "\"commandId\":602"));
            waitFor("acknowledged", () -> received(portal, "acknowledge-command", "\"commandId\":601")
                    && received(portal, "acknowledge-command", "\"commandId\":602"));

            // A push names a command by its id; any other push asks for a poll.
            portal.queueCommand(603, 7, "");
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("message", "7 " + String.format("%0128d", 603) + " portal"));
            waitFor("unlocked by push", () -> !AppPreferences.getBoolean(app, "ild", false));
            waitFor("push acknowledged", () -> received(portal, "acknowledge-command", "\"commandId\":603"));
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ACTION_COMMAND_POLL", shadowOf(app).getNextStartedService().getAction());
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    /** The portal's lock-screen message comes by SMS in two parts; the command waits for the second. */
    @Test
    public void portalLockScreenMessageBySmsAwaitsItsText() throws Exception {
        Application app = LostDeviceRun.start();
        PortalServer portal = LostDeviceRun.linkAccount(app);
        try {
            AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", true);
            portal.queueCommand(604, 5, "");
            receiveSms(app, OWNER, "5 " + String.format("%0128d", 604) + " portal 24681357");
            waitFor("acknowledged", () -> received(portal, "acknowledge-command", "\"commandId\":604"));
            receiveSms(app, OWNER, "24681357 Reward if found");
            waitFor("lock message set", () -> "Reward if found".equals(
                    AppPreferences.getString(app, "PREF_LOST_DEVICE_SMS_TEXT", "")));
            assertTrue(AppPreferences.getBoolean(app, "ild", false));
        } finally {
            LostDeviceRun.stop(portal);
        }
    }

    @Test
    public void smsCommandParsing() throws Exception {
        Application app = LostDeviceRun.start();
        AppPreferences.putBoolean(app, "PREF_SHIELDS_LOST_PHONE", false); // taken, but nothing runs
        LostDeviceCommandProcessor commands = new LostDeviceCommandProcessor();
        assertFalse(commands.handleSms(app, "ok", OWNER)); // too short
        assertFalse(commands.handleSms(app, "see you at lunch", OWNER)); // no command
        assertFalse(commands.handleSms(app, "lock 12345", OWNER)); // password under six characters
        assertTrue(commands.handleSms(app, "LOCK secret1", OWNER)); // any case
        assertTrue(commands.handleSms(app, "12345678 rest of a portal message", "")); // a later part
        assertFalse(commands.handleSms(app, "3 " + "x".repeat(128) + " portal", "")); // id not a number
        assertTrue(commands.handleSms(app, "3 " + String.format("%0128d", 7) + " portal", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.getBoolean(app, "ild", false));
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    /** The system runs the app's service for the start the app asked for. */
    private static void runService(Application app, String action) throws InterruptedException {
        Intent[] start = new Intent[1];
        waitFor(action + " asked for", () -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(action, start[0].getAction());
        Robolectric.buildService(ScanService.class, start[0]).create().startCommand(0, 1);
    }

    private static boolean replied(ShadowSmsManager radio, String text) {
        ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
        return sent != null && OWNER.equals(sent.getDestinationAddress()) && sent.getText().contains(text);
    }
}
