package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdator.engine.common.EnginePrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import standin.PortalServer;

/**
 * The start the lost-device tests share: the installed app with its permissions, an account linked
 * to the portal stand-in, SMS as the radio delivers them, and waiting on the app's own threads.
 */
final class LostDeviceRun {
    static final String PASSWORD = "secret1";

    private LostDeviceRun() {
    }

    /** The app as installed. Preferences cached statically by an earlier test's app are dropped. */
    static Application start() throws Exception {
        forgetEarlierApp();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.getBoolean(app, "ild", false);
        EnginePrefs.getBoolean(app, "ild");
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        return app;
    }

    /** Ends a run: the portal stops, and the next test's app starts without this one's caches. */
    static void stop(PortalServer portal) {
        portal.stop();
        forgetEarlierApp();
    }

    // The app caches its preferences and the last password check in statics, which outlive a test
    // (so does the SMS radio's last message).
    private static void forgetEarlierApp() {
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(EnginePrefs.class, "prefs", null);
        ReflectionHelpers.setStaticField(PasswordVerifyTask.class, "lastVerifiedTime", 0L);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The portal with the owner's account, the device linked to it and set up as the wizard does. */
    static PortalServer linkAccount(Application app) throws Exception {
        PortalServer portal = new PortalServer();
        portal.start();
        portal.pointApp(app);
        portal.setAccount("owner@example.com", null, "");
        MobilePortal.linkDevice(app, "owner@example.com", PASSWORD);
        MobilePortal.setPassword(app, PASSWORD);
        AppPreferences.putBoolean(app, "PREF_CONFIGURATOR_COMPLETE", true);
        return portal;
    }

    /** An incoming SMS as the radio broadcasts it (a 3GPP SMS-DELIVER PDU). */
    private static Intent sms(String from, String body) {
        byte[] submit = SmsMessage.getSubmitPdu(null, from, body, false).encodedMessage;
        int address = 2 + (submit[2] + 1) / 2;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(4); // SMS-DELIVER, no more messages
        pdu.write(submit, 2, address + 2); // sender, protocol id, coding
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // service centre time
        pdu.write(submit, 4 + address, submit.length - 4 - address); // text
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** The device's last GPS fix. */
    static void placeDevice(Application app, double latitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The radio delivers an SMS: the ordered broadcast runs through the app's receivers. */
    static void receiveSms(Application app, String from, String body) {
        app.sendOrderedBroadcast(sms(from, body), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done);
    }

    /** Waits for the app to start this screen; screens started before it are passed over. */
    static Intent started(Application app, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Builds the screen the caller started for a result. */
    static <T extends Activity> T startedForResult(Activity caller, Class<T> screen) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen has finished: its result goes back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the digits on the PIN screen's keypad, then Continue. */
    static void enterPin(Activity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            pin.findViewById(pin.getResources().getIdentifier("pin_pad_" + digit, "id", pin.getPackageName())).performClick();
        }
        pin.findViewById(R.id.pin_pad_continue).performClick();
    }

    /** The first view of this type in the tree, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the text into the password prompt that is showing and presses OK. */
    static void answerPrompt(String text) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        find(prompt.getWindow().getDecorView(), EditText.class).setText(text);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once the portal has received a call on this path whose body contains the text. */
    static boolean received(PortalServer portal, String path, String text) {
        for (PortalServer.Received r : portal.received()) {
            if (r.path.equals(path) && r.body.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
