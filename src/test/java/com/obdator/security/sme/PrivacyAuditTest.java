package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdator.security.sme.NetworkConnections.ConnectionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/** The ID & privacy hub, the app inspector, the battery monitor and the network monitor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text that wraps, as on a device
public class PrivacyAuditTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new app process: AppPreferences must not keep an earlier test's store.
        Field prefs = AppPreferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppPreferences.putBoolean(app, "PREF_CONFIGURATOR_COMPLETE", true);
        AppPreferences.putBoolean(app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until a screen's worker thread has posted what the condition needs. */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("the background work did not finish");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    void install(String name, String sourceDir, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.requestedPermissions = permissions.length > 0 ? permissions : null;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Taps an arrow box and returns the screen the tap started. */
    Intent open(Activity screen, int box) {
        screen.findViewById(box).findViewById(R.id.abArrow).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void hubShowsFeatureBoxesWithRiskBadges() {
        // The portal's policy asks for lost-device protection, which is off: one risk.
        AppPreferences.putBoolean(app, "PREF_LOST_DEVICE_POLICY_SETTING", true);
        ActivityController<NewIdAndPrivacyActivity> controller = Robolectric.buildActivity(NewIdAndPrivacyActivity.class).setup();
        NewIdAndPrivacyActivity hub = controller.get();
        assertEquals("1", text(hub.findViewById(R.id.inpLdpCalloutBadge), R.id.cbadgeText));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.inpLdpCalloutBadge).getVisibility());
        assertEquals(app.getString(R.string.idnprivacy_status_warning), text(hub, R.id.sbStatusText));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.inpCallBlockingBox).getVisibility());
        assertEquals(NewLdpActivity.class.getName(), open(hub, R.id.inpLdpBox).getComponent().getClassName());
        assertEquals(NewCallBlockingActivity.class.getName(), open(hub, R.id.inpCallBlockingBox).getComponent().getClassName());
        assertEquals(NewAppInspectorActivity.class.getName(), open(hub, R.id.inpAppInspectorBox).getComponent().getClassName());

        // A device that cannot place calls gets no call blocking box.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceCapable(false);
        controller.pause().resume();
        assertEquals(View.GONE, hub.findViewById(R.id.inpCallBlockingBox).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.inpLdpBox).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.inpAppInspectorBox).getVisibility());
    }

    @Test
    public void reviewAppsListsFlaggedAppsAndRescansOnReturn() throws Exception {
        NewAppInspectorActivity inspector = Robolectric.buildActivity(NewAppInspectorActivity.class).setup().get();
        // Only this app is installed: nothing to review.
        inspector.findViewById(R.id.ainReviewAppsBox).findViewById(R.id.abArrow).performClick();
        settle();
        assertEquals(app.getString(R.string.generic_no_problems_detected),
                text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        install("com.example.texter", "/data/app/texter.apk", "android.permission.SEND_SMS");
        inspector.findViewById(R.id.ainReviewAppsBox).findViewById(R.id.abArrow).performClick();
        settle();
        // The scanned package's progress reached the screen.
        assertEquals(1, ((ProgressBar) inspector.findViewById(R.id.privacyAuditProgressBar)).getProgress());
        assertEquals("com.example.texter", text(inspector, R.id.privacyAuditScanProgressText));
        Intent started = shadowOf(app).getNextStartedActivity();
        NewAppInspectorReviewActivity review = Robolectric.buildActivity(NewAppInspectorReviewActivity.class, started).setup().get();
        assertEquals("1", text(review, R.id.canCostYouMoneyCount));
        assertEquals("0", text(review, R.id.canAccessMessagesCount));
        assertEquals(View.INVISIBLE, review.findViewById(R.id.canAccessMessagesDetailsArrow).getVisibility());

        review.findViewById(R.id.canCostYouMoneyDetailsArrow).performClick();
        started = shadowOf(app).getNextStartedActivity();
        PrivacyAuditSubitemsActivity apps = Robolectric.buildActivity(PrivacyAuditSubitemsActivity.class, started).setup().get();
        ListView list = apps.findViewById(R.id.ListView01);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // sized after its layout: the row is measured at the list's width
        assertEquals(list.getChildAt(0).getHeight(), list.getLayoutParams().height);
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult details = shadowOf(apps).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:com.example.texter", details.intent.getDataString());

        // Back with the same apps installed: the list stays.
        shadowOf(apps).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(apps.isFinishing());
        // The app was uninstalled there: a rescan, then the list closes.
        shadowOf(app.getPackageManager()).deletePackage("com.example.texter");
        shadowOf(apps).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(apps.isFinishing());
        assertEquals(0, AppPreferences.getAuditCountMoney(app));
    }

    @Test
    public void scanSortsAppsByRequestedPermissions() throws Exception {
        install("com.example.reader", "/data/app/reader.apk", "android.permission.read_sms", "android.permission.ACCESS_FINE_LOCATION");
        install("com.example.mms", "/data/app/mms.apk", "android.permission.RECEIVE_MMS", "android.permission.INTERNET");
        install("com.example.caller", "/data/app/caller.apk", "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE");
        install("com.example.quiet", "/data/app/quiet.apk");
        // Trusted: installed with the system, the Play Store, and the product's own packages.
        install("com.example.vendor", "/system/app/vendor.apk", "android.permission.READ_SMS");
        install("com.android.vending", "/data/app/vending.apk", "android.permission.READ_SMS");
        install("com.obdator.security.free", "/data/app/free.apk", "android.permission.READ_SMS");

        NewAppInspectorActivity inspector = Robolectric.buildActivity(NewAppInspectorActivity.class).setup().get();
        inspector.findViewById(R.id.ainReviewAppsBox).findViewById(R.id.abArrow).performClick();
        settle();
        assertEquals(new HashSet<>(Arrays.asList("com.example.reader", "com.example.mms")),
                new HashSet<>(Arrays.asList(AppPreferences.getAuditKeepMessages(app))));
        assertEquals(Arrays.asList("com.example.caller"), Arrays.asList(AppPreferences.getAuditKeepMoney(app)));
        assertEquals(Arrays.asList("com.example.caller"), Arrays.asList(AppPreferences.getAuditKeepIdentity(app)));
        assertEquals(Arrays.asList("com.example.reader"), Arrays.asList(AppPreferences.getAuditKeepLocation(app)));
    }

    @Test
    public void batteryMonitorShowsStateAndUsage() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra("temperature", 312).putExtra("voltage", 4100).putExtra("technology", "Li-ion"));
        NewAppInspectorActivity inspector = Robolectric.buildActivity(NewAppInspectorActivity.class).setup().get();
        Intent started = open(inspector, R.id.ainBatteryMonitorBox);
        ActivityController<PrivacyAuditBatteryActivity> controller = Robolectric.buildActivity(PrivacyAuditBatteryActivity.class, started).setup();
        PrivacyAuditBatteryActivity monitor = controller.get();
        String subtitle = app.getString(R.string.privacy_audit_battery_stats_subtitle);
        await(() -> subtitle.equals(text(monitor, R.id.privacyAuditBatteryStatsText)));
        assertEquals("57%", text(monitor, R.id.batteryMonitorCharge));
        assertEquals("good", text(monitor, R.id.batteryMonitorHealth));
        assertEquals("charging", text(monitor, R.id.batteryMonitorStatus));
        assertEquals("88F (31.2C)", text(monitor, R.id.batteryMonitorTemperature));
        assertEquals("Li-ion", text(monitor, R.id.batteryMonitorType));
        assertEquals("4100mV", text(monitor, R.id.batteryMonitorVoltage));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.SipperListView).getVisibility());

        // Current usage: the hidden battery-stats service is missing here, so nothing was used.
        monitor.findViewById(R.id.buttonBarButton1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> !text(dialog.getWindow().getDecorView(), R.id.privacyAuditBatteryStatsText)
                .equals(app.getString(R.string.privacy_audit_battery_stats_updating)));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.privacyAuditBatteryStatsText).startsWith("Charging."));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.privacyAuditBatteryStatsText).endsWith(", 0uAh used"));
        controller.pause();
    }

    /** A UDP socket connected to the address: a row in the socket tables, with no packet sent. */
    static DatagramSocket connected(String address) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        socket.connect(InetAddress.getByName(address), 53);
        return socket;
    }

    /** Taps the first connection row whose remote address is this one. */
    static void tap(Activity monitor, String address) {
        ViewGroup list = monitor.findViewById(R.id.networklist);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.netTable);
            if (row != null && text(row, R.id.ipFieldRemote).matches("(::FFFF:)?" + address.replace(".", "\\.") + ":\\d+")) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no connection to " + address);
    }

    @Test
    public void networkMonitorLooksUpRemoteAddresses() throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.start();
        cloud.pointApp(app);
        cloud.addWhois("198.51.100.7", "DE", "Berlin", "Example ISP", "Example Org", 52.5, 13.4);
        try (DatagramSocket remote = connected("198.51.100.7"); DatagramSocket local = connected("127.0.0.1");
                DatagramSocket special = connected("203.0.113.18")) {
            NewAppInspectorActivity inspector = Robolectric.buildActivity(NewAppInspectorActivity.class).setup().get();
            Intent started = open(inspector, R.id.ainNetworkMonitorBox);
            PrivacyAuditNetworkActivity monitor = Robolectric.buildActivity(PrivacyAuditNetworkActivity.class, started).setup().get();

            tap(monitor, "198.51.100.7");
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            ShadowAlertDialog whois = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Whois", whois.getTitle().toString());
            assertTrue(whois.getMessage().toString().contains("Country: DE\nRegion: Berlin\nISP: Example ISP"));
            assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            assertEquals("/whois?query=198.51.100.7", cloud.received().get(0).path);
            // the map is opened at the point, whatever the phone's language
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.GERMANY);
            try {
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            } finally {
                Locale.setDefault(locale);
            }
            assertTrue(shadowOf(monitor).getNextStartedActivity().getDataString().contains("q=+52.500000,+13.400000("));

            tap(monitor, "127.0.0.1");
            assertEquals("localhost IP - safe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            tap(monitor, "203.0.113.18");
            assertEquals(app.getString(R.string.appinspector_network_monitor_whois_dlg),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(1, cloud.received().size());

            // IPv6: the unspecified address is not looked up, another one is looked up whole
            ConnectionInfo v6 = new ConnectionInfo();
            v6.ipv6 = true;
            v6.remoteAddress = v6.remoteAddress6 = "::";
            View row = new View(monitor);
            row.setTag(v6);
            Dialog shown = ShadowDialog.getLatestDialog();
            monitor.onItemClickHandler(row);
            assertSame(shown, ShadowDialog.getLatestDialog());
            v6.remoteAddress = v6.remoteAddress6 = "2001:DB8::7";
            monitor.onItemClickHandler(row);
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertEquals("/whois?query=2001:DB8::7", cloud.received().get(1).path);

            // an answer that comes after the screen is closed is not shown
            tap(monitor, "198.51.100.7");
            monitor.finish();
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void socketTablesParse() throws Exception {
        try (ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.INET)
                .bind(new InetSocketAddress("127.0.0.1", 0)); DatagramSocket udp = connected("198.51.100.7")) {
            int port = ((InetSocketAddress) listener.getLocalAddress()).getPort();
            int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
            NetworkConnections.setPid(0);
            ConnectionInfo tcp = null;
            ConnectionInfo datagram = null;
            for (ConnectionInfo info : NetworkConnections.getConnections()) {
                tcp = info.localPort == port && info.protocol.equals("TCP") ? info : tcp;
                datagram = info.localPort == udp.getLocalPort() && info.protocol.startsWith("UDP") ? info : datagram;
            }
            assertEquals("127.0.0.1", tcp.localAddress);
            assertEquals("0.0.0.0", tcp.remoteAddress);
            assertEquals(0, tcp.remotePort);
            assertEquals("LISTEN", NetworkConnections.formatStatus(tcp.state));
            assertEquals(uid, tcp.uid);
            // Java's UDP socket is IPv6 where it can be, with the IPv4 address mapped.
            assertEquals(datagram.ipv6 ? "::FFFF:198.51.100.7" : "198.51.100.7", datagram.remoteAddress);
            assertEquals(53, datagram.remotePort);
            assertEquals("ESTABLISHED", NetworkConnections.formatStatus(datagram.state));
        }
    }
}
