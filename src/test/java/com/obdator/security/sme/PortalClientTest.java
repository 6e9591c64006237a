package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.engine.ActiveProtectionIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.PortalServer;

/** The management portal client: its message queue, alerts, settings, policy and app check. */
@RunWith(RobolectricTestRunner.class)
public class PortalClientTest {
    private static final String QUEUE_ALARM = "PROCESS_QUEUE_ALARM";
    private ManagedPhone phone;

    @Before
    public void setUp() throws Exception {
        phone = new ManagedPhone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private void unreachable() {
        MobilePortal.setHost(phone.app, "127.0.0.1:1");
    }

    private List<JsonObject> received(String path) {
        return phone.portal.received().stream().filter(r -> r.path.equals(path))
                .map(r -> JsonParser.parseString(r.body).getAsJsonObject()).collect(Collectors.toList());
    }

    private void broadcast(Intent intent) {
        phone.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the queue has sent all it holds. */
    private void sent() throws Exception {
        phone.waitFor(() -> CallBlockingTest.portalQueue(phone.app).equals("[]"));
    }

    /** The app's service polls the portal's command queue, as the app asked the system. */
    private void polled(Intent trigger) throws Exception {
        broadcast(trigger);
        phone.waitFor(() -> shadowOf(phone.app).peekNextStartedService() != null);
        phone.runServices();
    }

    private void gcmRegistered(String id) {
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
    }

    /** Messages the portal could not take are kept across a restart and sent in order, duplicates merged. */
    @Test
    public void queuedMessagesSurviveARestartAndGoOutInOrder() throws Exception {
        phone.setUp(Collections.emptyMap());
        sent();
        int before = phone.portal.received().size();
        long queued = System.currentTimeMillis();
        unreachable();
        MobilePortal.sendDeviceCheckIn(phone.app);
        gcmRegistered("reg-1");
        gcmRegistered("reg-1"); // the same setting again: not queued twice
        gcmRegistered("reg-2"); // a newer value replaces the older one still waiting
        MobilePortal.removeAllAlerts(phone.app);
        phone.waitFor(() -> phone.alarm(QUEUE_ALARM) != null);

        ManagedPhone.newProcess();
        phone.portal.pointApp(phone.app);
        phone.fireAlarm(QUEUE_ALARM);
        phone.waitFor(() -> phone.portalReceived("remove-all-alert"));
        List<String> order = List.of("device-check-in", "setting-changed", "remove-all-alert");
        List<PortalServer.Received> sent = phone.portal.received();
        assertEquals(order, sent.subList(before, sent.size()).stream().map(r -> r.path).filter(order::contains).collect(Collectors.toList()));
        JsonObject setting = received("setting-changed").get(0);
        assertEquals("17|reg-2|GCM", setting.get("settingId").getAsInt() + "|" + setting.get("newSettingValue").getAsString()
                + "|" + setting.get("settingAdditionalParameters").getAsString());
        // the check-in's reply is recorded
        phone.waitFor(() -> AppPreferences.getLongOrDefault(phone.app, "PREF_LICENSE_LAST_LICENSE_CHECK") >= queued);
    }

    /**
     * Retries wait twice as long after each failure; a refused password waits for the alarm too
     * and is not posted again at once; any other refusal drops the message.
     */
    @Test
    public void retriesBackOffAndRefusedMessagesAreNotRepostedAtOnce() throws Exception {
        phone.setUp(Collections.emptyMap());
        sent();
        unreachable();
        MobilePortal.sendDeviceCheckIn(phone.app);
        phone.waitFor(() -> phone.alarm(QUEUE_ALARM) != null);
        assertEquals(30000, phone.alarm(QUEUE_ALARM).interval);
        phone.fireAlarm(QUEUE_ALARM);
        phone.waitFor(() -> phone.alarm(QUEUE_ALARM) != null && phone.alarm(QUEUE_ALARM).interval == 60000);

        phone.portal.pointApp(phone.app);
        phone.portal.changePassword("changed1"); // the portal now answers 7, password incorrect
        phone.fireAlarm(QUEUE_ALARM);
        phone.waitFor(() -> phone.alarm(QUEUE_ALARM) != null && phone.alarm(QUEUE_ALARM).interval == 120000);
        Thread.sleep(300);
        assertEquals(1, received("device-check-in").size());

        phone.portal.setAccount(ManagedPhone.EMAIL, "changed1", ""); // the device is no longer known (1)
        phone.fireAlarm(QUEUE_ALARM);
        phone.waitFor(() -> received("device-check-in").size() == 2);
        MobilePortal.removeAllAlerts(phone.app);
        phone.waitFor(() -> phone.portalReceived("remove-all-alert"));
        assertEquals(2, received("device-check-in").size());
        assertNull(phone.alarm(QUEUE_ALARM));
    }

    /** A risk raises a portal alert; its end removes the alert by the portal's id, also after a restart. */
    @Test
    public void aRiskAddsAnAlertAndItsEndRemovesIt() throws Exception {
        phone.setUp(Collections.emptyMap());
        AppPreferences.putString(phone.app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "0"); // scheduled scans off
        phone.start(MainActivity.class, new Intent(phone.app, MainActivity.class));
        phone.waitFor(() -> received("add-alert").stream().anyMatch(a -> a.get("alertTypeId").getAsInt() == 7));
        List<JsonObject> added = received("add-alert");
        long id = 1 + added.indexOf(added.stream().filter(a -> a.get("alertTypeId").getAsInt() == 7).findFirst().get());
        phone.waitFor(() -> PortalAlertManager.getAlert(phone.app, 6).getAlertId() == id);

        unreachable();
        AppPreferences.putString(phone.app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "24");
        phone.start(MainActivity.class, new Intent(phone.app, MainActivity.class));
        phone.waitFor(() -> phone.alarm(QUEUE_ALARM) != null);
        ManagedPhone.newProcess();
        phone.portal.pointApp(phone.app);
        phone.fireAlarm(QUEUE_ALARM);
        phone.waitFor(() -> phone.portalReceived("remove-alert"));
        JsonObject removed = received("remove-alert").get(0);
        assertEquals(7, removed.get("alertTypeId").getAsInt());
        assertEquals(id, removed.get("alertId").getAsLong());
        phone.waitFor(() -> PortalAlertManager.getAlert(phone.app, 6).getAlertId() == -1);
    }

    /** A changed setting reaches the portal only once the device is set up. */
    @Test
    public void aChangedSettingIsSentOnceSetupIsDone() throws Exception {
        gcmRegistered("reg-early");
        phone.setUp(Collections.emptyMap());
        gcmRegistered("reg-late");
        phone.waitFor(() -> phone.portalReceived("setting-changed"));
        assertEquals(List.of("reg-late"), received("setting-changed").stream()
                .map(s -> s.get("newSettingValue").getAsString()).collect(Collectors.toList()));
    }

    /** The portal's "update settings" command sets each setting and the device password policy, then is acknowledged. */
    @Test
    public void portalPolicySetsEachSettingAndTheDevicePasswordPolicy() throws Exception {
        phone.setUp(Collections.emptyMap());
        ComponentName admin = new ComponentName(phone.app, WrDeviceAdminReceiver.class);
        DevicePolicyManager dpm = phone.app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        Map<Integer, String> policy = new HashMap<>();
        String[] values = {"3", "0", "4", "0", "6", "1", "9", "0", "11", "12", "14", "1", "15", "1", "23", "1",
                "25", "1", "26", "8", "27", "5", "28", "60", "29", String.valueOf(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)};
        for (int i = 0; i < values.length; i += 2) {
            policy.put(Integer.parseInt(values[i]), values[i + 1]);
        }
        phone.portal.setPolicy(policy);
        phone.portal.queueCommand(71, 8, "");
        polled(new Intent("COMMAND_POLL"));
        phone.waitFor(() -> received("acknowledge-command").stream().anyMatch(a -> a.get("commandId").getAsLong() == 71));

        assertFalse(ActiveProtectionIntentService.isInstallShieldEnabled(phone.app));
        assertFalse(ActiveProtectionIntentService.isFileSystemShieldEnabled(phone.app));
        assertFalse(ActiveProtectionIntentService.isSecureBrowsingEnabled(phone.app));
        for (String on : new String[] {"PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", "PREF_CALL_BLOCKING_ENABLED",
                "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS", "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", "PREF_AUTHORIZATION_REQUIRED"}) {
            assertTrue(on, AppPreferences.getBooleanOrDefault(phone.app, on));
        }
        assertEquals("12", AppPreferences.getStringOrDefault(phone.app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals("8|5|60000", dpm.getPasswordMinimumLength(admin) + "|" + dpm.getMaximumFailedPasswordsForWipe(admin)
                + "|" + dpm.getMaximumTimeToLock(admin));
    }

    /** The portal's app check (command 15, fetched on a push) answers with the installed apps. */
    @Test
    public void appCheckAnswersWithTheInstalledApps() throws Exception {
        phone.setUp(Collections.emptyMap());
        File apk = new File(phone.app.getFilesDir(), "notes.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3, 4, 5});
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        notes.applicationInfo.sourceDir = apk.getPath();
        shadowOf(phone.app.getPackageManager()).installPackage(notes);
        phone.portal.queueCommand(42, 15, "");
        polled(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "check apps"));
        phone.waitFor(() -> phone.portalReceived("app-check-response"));
        JsonObject app = null;
        for (JsonElement listed : received("app-check-response").get(0).getAsJsonArray("apps")) {
            if (listed.getAsJsonObject().get("AppId").getAsString().equals("org.example.notes")) {
                app = listed.getAsJsonObject();
            }
        }
        assertEquals("Notes|2.1|5", app.get("Name").getAsString() + "|" + app.get("Version").getAsString()
                + "|" + app.get("Size").getAsString());
    }
}
