package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The block list and its pickers, blocked calls, the block log and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingTest {

    /** The device's contacts, call log and SMS providers, serving the rows a test puts in ROWS. */
    public static class DeviceProvider extends ContentProvider {
        static final Map<String, Object[][]> ROWS = new HashMap<>(); // path -> columns, rows...
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            Object[][] rows = ROWS.get(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(rows[0], rows[0].length, String[].class));
            for (int i = 1; i < rows.length; i++) cursor.addRow(rows[i]);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        BlockList.clearBlockLog(app);
        BlockLog.clearEntries(app);
        AppPreferences.putBoolean(app, "PREF_CALL_BLOCKING_ENABLED", true);
        AppPreferences.putBoolean(app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS", false);
    }

    /** The portal queue of an earlier test's application is dropped, as a new process starts without it. */
    static void newProcess() throws Exception {
        Field queue = MobilePortalMessages.class.getDeclaredField("portalManager");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String notificationTitles(Application app) {
        StringBuilder titles = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.append(n.extras.getString(Notification.EXTRA_TITLE)).append('\n');
        }
        return titles.toString();
    }

    static String portalQueue(Application app) throws Exception {
        try (FileInputStream in = app.openFileInput("PortalProcessingQueue")) {
            return new String(in.readAllBytes());
        }
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a name and number into the add/edit dialog and presses OK. */
    static void enter(String name, String number) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.blockName)).setText(name);
        ((EditText) dialog.findViewById(R.id.blockNumber)).setText(number);
        dialog.findViewById(R.id.addBlockListOK).performClick();
    }

    /** Opens the picker the menu item starts, taps its first row and hands the result back. */
    static void pick(Activity list, int menuItem) throws Exception {
        shadowOf(list).clickMenuItem(menuItem);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        ListActivity picker = (ListActivity) Robolectric.buildActivity(type, started).setup().get();
        settle();
        shadowOf(picker.getListView()).performItemClick(0);
        assertTrue(picker.isFinishing());
        shadowOf(list).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void numberRules() {
        assertTrue(PhoneNumbers.isValidPhoneNumber(app, "650-253-1234"));
        assertTrue(PhoneNumbers.isValidPhoneNumber(app, "+44 20 7946 0000"));
        assertFalse(PhoneNumbers.isValidPhoneNumber(app, "12"));
        assertEquals("(650) 253-1234", PhoneNumbers.formatNumber(app, "6502531234"));
        assertTrue(PhoneNumbers.numbersMatch("+1 650-253-1234", "(650) 253-1234"));
        assertFalse(PhoneNumbers.numbersMatch("(650) 253-1235", "(650) 253-1234"));
        assertFalse(PhoneNumbers.numbersMatch("(650) 253-1234", ""));

        // The list stores numbers formatted, finds them in any form, and keeps one entry per number.
        BlockList.addBlockedNumber(app, "Bob", "6502531234");
        BlockList.addBlockedNumber(app, "Robert", "+16502531234");
        BlockList.addBlockedNumber(app, "Bank", "72345");
        assertEquals(2, BlockList.getBlockLogCount(app));
        assertEquals("+1 650-253-1234", BlockList.getBlockLogPhone(app, 0));
        assertEquals("Robert", new PhoneList("BlockList").getName(app, 0)); // as saved
        assertEquals(0, BlockList.getBlockStatus(app, "+1 (650) 253-1234"));
        assertEquals(-1, BlockList.getBlockStatus(app, "650-253-9999"));
        assertEquals(1, BlockList.getNumberRule(app, "72345"));
    }

    @Test
    public void blockList() throws Exception {
        DeviceProvider.ROWS.put("/contacts", new Object[][] {{"_id", "display_name"}, {"7", "Alice"}});
        DeviceProvider.ROWS.put("/data/phones", new Object[][] {{"data1"}, {"650-253-1111"}});
        DeviceProvider.ROWS.put("/calls", new Object[][] {{"name", "number"}, {null, "6502532222"}});
        DeviceProvider.ROWS.put("/inbox", new Object[][] {{"person", "address"}, {null, "+16502533333"}});
        for (String authority : new String[] {"com.android.contacts", "call_log", "sms"}) {
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
        }
        CallBlockListActivity list = Robolectric.buildActivity(CallBlockListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.blockListView);

        shadowOf(list).clickMenuItem(1);
        enter("Bob", "12");
        assertEquals("Enter a valid phone number.", ShadowToast.getTextOfLatestToast());
        enter("Bob", "650 253 4444");
        pick(list, 2);
        pick(list, 3);
        pick(list, 6);
        assertEquals(4, rows.getAdapter().getCount());

        // Edit the first row's name, delete the second; both outlast a restart of the app.
        shadowOf(rows).performItemClick(0);
        enter("Bobby", "650 253 4444");
        shadowOf(rows).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.addBlockListDelete).performClick();
        PhoneList stored = new PhoneList("BlockList");
        assertEquals(3, stored.count(app));
        assertEquals("Bobby", stored.getName(app, 0));
        assertEquals("(650) 253-4444", stored.getPhone(app, 0));
        assertEquals("(650) 253-2222", stored.getPhone(app, 1));
        assertEquals("Unknown", stored.getName(app, 1));
        assertEquals("+1 650-253-3333", stored.getPhone(app, 2));

        shadowOf(list).clickMenuItem(5);
        confirm();
        assertEquals(0, new PhoneList("BlockList").count(app));
        assertEquals(View.VISIBLE, list.findViewById(R.id.blockListText).getVisibility());
    }

    @Test
    public void pickerWithoutProvider() throws Exception {
        PickCallLogActivity picker = Robolectric.buildActivity(PickCallLogActivity.class).setup().get();
        settle();
        confirm();
        assertTrue(picker.isFinishing());
    }

    /** A device on which ending a ringing call succeeds. */
    @Implements(TelecomManager.class)
    public static class CallEndingTelecom extends ShadowTelecomManager {
        @Implementation @Override public boolean endCall() { return true; }
    }

    @Test
    @Config(shadows = CallEndingTelecom.class)
    public void blockedCall() throws Exception {
        BlockList.addBlockedNumber(app, null, "6502531234"); // a contact without a name
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+1 650 253 1234");
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // Withheld numbers ring through until the unknown-numbers setting is on.
        Intent withheld = new Intent(ringing);
        withheld.removeExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        app.sendBroadcast(withheld);
        shadowOf(Looper.getMainLooper()).idle();
        AppPreferences.putBoolean(app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS", true);
        app.sendBroadcast(withheld);
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertEquals(2, BlockLog.getEntryCount(app));
        assertEquals(2, BlockLog.getEntryType(app, 0));
        assertEquals("", BlockLog.getEntryName(app, 0));
        assertEquals("", BlockLog.getEntryPhone(app, 1));
        String titles = notificationTitles(app);
        assertTrue(titles, titles.contains("Call blocked: +1 650 253 1234\n") && titles.contains("Call blocked: unknown number\n"));
        String queue = portalQueue(app);
        assertTrue(queue, queue.contains("\"activityTypeId\":14") && queue.contains("activity_call_blocked_param_unknown"));
    }

    /** A call the device does not let the app end is not logged as blocked; the user is told instead. */
    @Test
    public void callThatCannotBeEndedIsNotLogged() throws Exception {
        BlockList.addBlockedNumber(app, null, "6502531234");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+1 650 253 1234"));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(0, BlockLog.getEntryCount(app));
        assertEquals("Call could not be blocked\n", notificationTitles(app));
    }

    @Test
    public void blockLog() throws Exception {
        BlockList.addBlockedNumber(app, "Bob", "6502531234");
        BlockLog.appendEntry(app, 2, 1700000000000L, "6502531234", "Bob", "");
        BlockLog.appendEntry(app, 1, 1700000100000L, "6502539999", "", "Win a prize");
        BlockLogActivity log = Robolectric.buildActivity(BlockLogActivity.class).setup().get();
        ListView rows = log.findViewById(R.id.threatListView);
        assertEquals(2, rows.getAdapter().getCount());

        // Newest first: the message, then the call, whose detail offers to unblock Bob.
        shadowOf(rows).performItemClick(1);
        Intent detailIntent = shadowOf(log).getNextStartedActivityForResult().intent;
        BlockLogDetailActivity detail = Robolectric.buildActivity(BlockLogDetailActivity.class, detailIntent).setup().get();
        assertEquals("A call from Bob was blocked.", text(detail, R.id.blockReason));
        detail.findViewById(R.id.unblockButton).performClick();
        confirm();
        assertEquals(-1, BlockList.getBlockStatus(app, "6502531234"));
        assertEquals(View.GONE, detail.findViewById(R.id.unblockButton).getVisibility());

        shadowOf(log).clickMenuItem(1);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, log.findViewById(R.id.threatEmptyText).getVisibility());
    }

    @Test
    public void settingsScreen() throws Exception {
        NewCallBlockingActivity settings = Robolectric.buildActivity(NewCallBlockingActivity.class).setup().get();
        // A phone blocks calls too; the SMS-only detection box is for devices without calls.
        assertEquals("Block calls and messages", text(settings.findViewById(R.id.ctbBlockSpecifiedBox), R.id.tbTitle));
        assertEquals(View.GONE, settings.findViewById(R.id.ctbDetectSmsSpecifiedBox).getVisibility());
        View unknownBox = settings.findViewById(R.id.ctbBlockUnidentifiedBox);
        unknownBox.findViewById(R.id.tbToggleButton).performClick();
        assertTrue(AppPreferences.getBooleanOrDefault(app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"));
        settings.findViewById(R.id.ctbBlockSpecifiedBox).findViewById(R.id.tbToggleButton).performClick();
        assertFalse(AppPreferences.getBooleanOrDefault(app, "PREF_CALL_BLOCKING_ENABLED"));

        // Dangerous links let through is an alert for the portal.
        AppPreferences.putBoolean(app, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", true);
        PortalAlertManager.refreshAlerts(app);
        assertFalse(portalQueue(app).contains("Block Malicious SMS disabled"));
        settings.findViewById(R.id.ctbBlockMaliciousSmsBox).findViewById(R.id.tbToggleButton).performClick();
        PortalAlertManager.refreshAlerts(app);
        assertTrue(portalQueue(app).contains("Block Malicious SMS disabled"));

        settings.findViewById(R.id.buttonBarButton1).performClick();
        assertEquals(CallBlockListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.buttonBarButton2).performClick();
        assertEquals(BlockLogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
