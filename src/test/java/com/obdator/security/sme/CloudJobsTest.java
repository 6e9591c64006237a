package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.auth.AuthManager;
import com.obdator.engine.device.DigestUtil;
import com.obdator.engine.reqmanager.ReqService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.CloudServer;

/** Device info, cloud identity, hash determinations, sample uploads, device id and root checks. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private static final String SPY = "com.example.adware.spy01";
    private ThreatDevice device;
    private File spyApk;

    @Before
    public void setUp() throws Exception {
        device = new ThreatDevice();
        // a new process: no token yet, no licence manager bound to an earlier run's app
        AuthManager.getInstance().setToken(null);
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        spyApk = device.apk(new File(device.app.getFilesDir(), "spy.apk"), SPY);
        device.install(SPY, "Spy Game", spyApk);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Job 3: a scan asks the determination service for the installed APKs' hashes and names a bad one by its definition. */
    @Test
    public void scanFindsThreatThroughDeterminations() throws Exception {
        device.cloud.addDetermination(DigestUtil.sha1(spyApk.getPath()), "B", 4242);
        device.cloud.addDefinition(4242, "Android.Adware.SpyKit", DefinitionCategoryEnum.Adware);
        NewAvProtectionActivity screen = device.scanScreen().get();

        assertEquals("Scan complete|1 threat found", ScanTest.text(screen, R.id.avMainStatusBand));
        InstalledAppItem found = MalwareAppStore.getAppMatchByPackage(device.app, SPY);
        assertEquals("Android.Adware.SpyKit", found.getDefMetadata(device.app).getName());
        assertEquals(DefinitionCategoryEnum.Adware, found.getDefMetadata(device.app).getCategory());
        assertTrue(received("MobileDefinitions").get(0).path.endsWith("?ids=4242"));
        for (CloudServer.Received r : device.cloud.received()) { // known by its determination: no second lookup
            assertFalse(r.path.contains("/StradaSvc/") && r.body.contains(DigestUtil.md5(spyApk.getPath())));
        }
    }

    /** Jobs 1 and 5: asked by the cloud, the scan sends the device's info, with its id and root check, read through the info provider. */
    @Test
    public void deviceInfoSentWhenTheCloudAsks() throws Exception {
        shadowOf(device.pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        device.cloud.requestDeviceInfo();
        device.scanScreen();
        device.waitFor(() -> !received("SendDeviceInfo").isEmpty());

        JsonObject info = JsonParser.parseString(received("SendDeviceInfo").get(0).body).getAsJsonObject();
        JsonObject os = info.getAsJsonObject("os_info");
        assertEquals(PreferenceManager.getDefaultSharedPreferences(device.app).getString("PREF_LICENSE_DEVICE_ID", ""),
                os.get("device_id").getAsString());
        assertTrue(os.has("is_rooted"));
        assertTrue(os.get("installed_package_count").getAsInt() >= 2);
        assertEquals("GSM", info.getAsJsonObject("telephony_info").get("phone_type").getAsString());
        assertTrue(info.getAsJsonObject("build_info").size() > 0);
        assertTrue(info.has("account_info"));
        // the root check's probe file is gone again
        assertFalse(new File("/sbin/rj_nonexistingname").exists());
    }

    /**
     * Jobs 2 and 5: at start the app sets up its cloud identity from the device id the support
     * screen shows, gets a token and sends its push token; a new id from the screen is shown.
     */
    @Test
    public void identityTokenAndPushToken() throws Exception {
        AppPreferences.putString(device.app, "PREF_GCM_REGISTRATION_ID", "gcm-registration-1");
        device.app.onCreate(); // the process starts
        device.waitFor(() -> !received("PushToken").isEmpty());

        String deviceId = shownDeviceId();
        String mid = deviceId.replace("-", "");
        assertEquals("standin-" + mid, AuthManager.getInstance().getToken());
        JsonObject push = JsonParser.parseString(received("PushToken").get(0).body).getAsJsonObject();
        assertEquals("gcm-registration-1|" + mid, push.get("token").getAsString() + "|" + push.get("mid1").getAsString());
        assertTrue(received("auth").size() >= 1);

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.supportResetDeviceID).performClick();
        assertNotEquals(deviceId, shownDeviceId());
    }

    /**
     * Job 4: charging on Wi-Fi, the app uploads the samples the service asks for, until none is
     * left; the charging state holds across broadcasts, and losing power stops it.
     */
    @Test
    public void samplesUploadedWhileChargingOnWifi() throws Exception {
        String sha1 = DigestUtil.sha1(spyApk.getPath());
        device.cloud.addSampleRequest(sha1, "r1", "apkmetadata", null, null);
        device.cloud.addSampleRequest(sha1, "r2", "AndroidManifest.xml", 4, 12);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        wifi(false);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        device.runServices();
        assertTrue(received("Reqs").isEmpty());

        wifi(true);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        device.runServices();
        List<CloudServer.Received> uploads = received("Req");
        assertEquals(2, uploads.size());
        JsonObject metadata = JsonParser.parseString(new String(Base64.getDecoder().decode(
                upload(uploads, "r1").get("filedata").getAsString()))).getAsJsonObject();
        assertEquals(spyApk.length(), metadata.get("size").getAsLong());
        byte[] manifest;
        try (ZipFile zip = new ZipFile(spyApk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            manifest = zip.getInputStream(entry).readAllBytes();
            assertTrue(metadata.get("files").toString().contains("{\"filename\":\"AndroidManifest.xml\",\"size\":" + entry.getSize()));
        }
        assertEquals(Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(manifest, 4, 12)),
                upload(uploads, "r2").get("filedata").getAsString());
        assertEquals(sha1, upload(uploads, "r2").get("sha1").getAsString());

        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(ReqService.isRunning());
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    /** The "Set device ID" dialog of the support screen, prefilled with the device's id. */
    private String shownDeviceId() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.supportSetDeviceID).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String id = ((EditText) shadowOf(dialog).getView()).getText().toString();
        dialog.dismiss();
        return id;
    }

    /** A broadcast to the manifest's receivers, each a new instance, as the system delivers it. */
    private void broadcast(String action) throws Exception {
        Intent intent = new Intent(action);
        for (ResolveInfo receiver : device.pm.queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(device.app, intent);
        }
    }

    private void wifi(boolean connected) {
        ConnectivityManager cm = device.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** What the cloud received for the call, the last part of the path. */
    private List<CloudServer.Received> received(String call) {
        List<CloudServer.Received> list = new ArrayList<>();
        for (CloudServer.Received r : device.cloud.received()) {
            if ((r.path.contains("?") ? r.path.substring(0, r.path.indexOf('?')) : r.path).endsWith("/" + call)) {
                list.add(r);
            }
        }
        return list;
    }

    private static JsonObject upload(List<CloudServer.Received> uploads, String reqId) {
        for (CloudServer.Received r : uploads) {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            if (body.get("req_id").getAsString().equals(reqId)) {
                return body;
            }
        }
        throw new AssertionError("no upload for " + reqId);
    }
}
