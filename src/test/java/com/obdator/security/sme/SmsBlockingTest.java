package com.obdator.security.sme;

import static com.obdator.security.sme.CallBlockingTest.notificationTitles;
import static com.obdator.security.sme.CallBlockingTest.portalQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.obdator.engine.common.license.PassedLicenseCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.CloudServer;

/**
 * Incoming SMS and MMS from blocked or withheld senders, and links in SMS checked with the
 * cloud. This SDK only lets the app detect such messages (the detect-only mode).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest {
    Application app;
    final CloudServer cloud = new CloudServer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        CallBlockingTest.newProcess();
        BlockList.clearBlockLog(app);
        BlockLog.clearEntries(app);
        for (String pref : new String[] {"PREF_CALL_BLOCKING_ENABLED", "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS",
                "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS", "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS"}) {
            AppPreferences.putBoolean(app, pref, true);
        }
        cloud.start();
        cloud.pointApp(app);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet; an empty sender is a withheld one. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.writeBytes(new byte[] {0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0}); // PID, 7-bit, time stamp
        pdu.write(text.length());
        int bits = 0, septets = 0;
        for (char c : text.toCharArray()) {
            septets |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) pdu.write(septets & 0xFF);
        }
        if (bits > 0) pdu.write(septets);
        return pdu.toByteArray();
    }

    void sms(String from, String text) {
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WAP push of an MMS notification whose From header holds the sender ("" for withheld). */
    void mms(String from) {
        byte[] data = ("\u008C\u0082\u0098T0123456789\u0000\u008D\u0092\u0089\u0014\u0080" + from + "/TYPE=PLMN\u0000")
                .getBytes(StandardCharsets.ISO_8859_1);
        app.sendOrderedBroadcast(new Intent(WAP_PUSH).setType(MMS_TYPE).putExtra("data", data), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final String WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    static final String MMS_TYPE = "application/vnd.wap.mms-message";

    /**
     * The host's part: the system delivers WAP pushes to the receiver by its whole manifest filter,
     * whose MIME type Robolectric's own registration of manifest receivers leaves out.
     */
    void registerMmsReceiver() {
        ResolveInfo manifest = app.getPackageManager().queryBroadcastReceivers(
                new Intent(WAP_PUSH).setType(MMS_TYPE), PackageManager.GET_RESOLVED_FILTER).get(0);
        app.registerReceiver(new MMSReceiver(), manifest.filter);
    }

    @Test
    public void messagesFromBlockedAndWithheldSenders() throws Exception {
        BlockList.addBlockedNumber(app, null, "6502531234"); // a contact without a name
        registerMmsReceiver();
        sms("+16502531234", "Call me back");
        sms("", "Guess who");
        mms("+16502531234");
        mms("");
        sms("+16502530000", "Not blocked");

        assertEquals(4, BlockLog.getEntryCount(app));
        assertEquals(1, BlockLog.getEntryType(app, 0));
        assertEquals("+1 650-253-1234", BlockLog.getEntryPhone(app, 0));
        assertEquals("Call me back", BlockLog.getEntrySmsBody(app, 0));
        assertEquals("", BlockLog.getEntryPhone(app, 1));
        assertEquals("+1 650-253-1234", BlockLog.getEntryPhone(app, 2));
        assertEquals("", BlockLog.getEntryPhone(app, 3));
        String titles = notificationTitles(app);
        assertTrue(titles, titles.contains("Message detected: +16502531234\nMessage from unknown number\n"
                + "Message detected: +16502531234\nMessage from unknown number\n"));
        String queue = portalQueue(app);
        assertTrue(queue, queue.contains("\"activityTypeId\":15") && queue.contains("DetectedNotBlocked\\\":true"));
    }

    @Test
    public void badLinkInSms() throws Exception {
        PassedLicenseCheck.leave(app, "ABCDE12345FGHIJ");
        cloud.addBadUrl("sms-bad.example/win", 10, false);
        sms("+16502539999", "See sms-good.example/news");
        assertNull(shadowOf(app).getNextStartedActivity());
        sms("+16502539999", "Claim at http://sms-bad.example/win now");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsShieldAlertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, BlockLog.getEntryType(app, 0));
        assertTrue(portalQueue(app).contains("sms-bad.example"));
        SmsShieldAlertActivity alert = Robolectric.buildActivity(SmsShieldAlertActivity.class, started).setup().get();
        assertEquals("Claim at http://sms-bad.example/win now", ((TextView) alert.statusLines[4]).getText().toString());
        alert.buttons[0].performClick();
        assertEquals("smsto:%2B16502539999", shadowOf(alert).getNextStartedActivity().getDataString());
        alert.buttons[1].performClick();
        assertTrue(alert.isFinishing());
    }
}
