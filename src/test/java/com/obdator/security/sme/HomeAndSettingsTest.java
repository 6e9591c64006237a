package com.obdator.security.sme;

import static com.obdator.security.sme.ManagedPhone.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureStroke;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.authentication.Pin;
import com.obdator.security.authentication.ProtectionMethodSettings;
import com.obdator.security.sme.admin.LDPLoginActivity;
import com.obdator.security.sme.admin.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Home, settings, About and Support, on a device the setup wizard has set up. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest {
    private ManagedPhone phone;

    @Before
    public void setUp() throws Exception {
        phone = new ManagedPhone();
        Map<Integer, String> policy = new HashMap<>();
        for (int setting : new int[] {3, 4, 5, 7, 9}) { // shields, USB-debugging check, secure web
            policy.put(setting, "1");
        }
        phone.setUp(policy);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private String notification() {
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        return shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString();
    }

    private void typeIntoDialog(String text) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(prompt.getWindow().getDecorView()).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void homeShowsTheStatusAndFixItRemediesEachRisk() throws Exception {
        ActiveProtectionIntentService.setSecureBrowsing(phone.app, false); // the user turned secure web off
        // and USB debugging on (a global setting that Secure forwards to; Robolectric does not forward)
        Settings.Secure.putInt(phone.app.getContentResolver(), "adb_enabled", 1);
        ComponentName deviceSettings = new ComponentName("com.android.settings", "com.android.settings.DeviceSettings");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(deviceSettings);
        IntentFilter settingsFilter = new IntentFilter("com.android.settings.DEVICE_SETTINGS");
        settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(deviceSettings, settingsFilter);
        shadowOf(phone.app.getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
        MainActivity home = phone.start(MainActivity.class, new Intent(phone.app, MainActivity.class));
        assertTrue(shown(home.getWindow().getDecorView()).startsWith("Warning|Some items need your attention.|Fix it|Security|2|"));
        assertEquals(phone.app.getString(R.string.status_text_warning_secure_browsing), notification());

        home.findViewById(R.id.Button1).performClick();
        NewRemediationActivity fix = phone.follow(NewRemediationActivity.class);
        assertEquals("Warning|Some items need your attention.|USB debugging on|USB debugging is on. Turn it off in the developer settings.|Fix|"
                + "Secure browsing off|Secure browsing is off.|Fix|"
                + "Device administration off|Device administration is off, so the app cannot lock or wipe this device.|Fix|",
                shown(fix.getWindow().getDecorView()));
        fix.findViewById(R.id.bandSecureBrowsingTurnedOff).findViewById(R.id.rbActionButton).performClick();
        assertTrue(ActiveProtectionIntentService.isSecureBrowsingEnabled(phone.app));
        assertFalse(fix.findViewById(R.id.bandSecureBrowsingTurnedOff).isShown());
        fix.findViewById(R.id.bandFeatureUnsafe_Usbdbg).findViewById(R.id.rbActionButton).performClick();
        Intent developer = shadowOf(fix).getNextStartedActivity(); // this device's settings screen
        assertEquals("com.android.settings.DEVICE_SETTINGS", developer.getAction());
        Settings.Secure.putInt(phone.app.getContentResolver(), "adb_enabled", 0);
        phone.returnResult(fix, developer, Activity.RESULT_OK);
        fix.findViewById(R.id.bandDeviceAdminDisabled).findViewById(R.id.rbActionButton).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(fix).getNextStartedActivity().getAction());
        assertFalse(fix.findViewById(R.id.bandFeatureUnsafe_Usbdbg).isShown()); // USB debugging was turned off
        // the user accepts: the system makes the app an administrator and tells its receiver
        ComponentName receiver = new ComponentName(phone.app, WrDeviceAdminReceiver.class);
        shadowOf(phone.app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);
        phone.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(home.getWindow().getDecorView()).startsWith("Protected|Your device is protected.|Scan now|Security|Privacy|Help|"));
        assertEquals(phone.app.getString(R.string.status_text_ok_description), notification());
        home.findViewById(R.id.Button2).performClick();
        Intent scan = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(NewAvProtectionActivity.class.getName() + ":0", scan.getComponent().getClassName() + ":" + scan.getIntExtra("action", -1));
        int[] bar = {R.id.buttonBarButton1, R.id.buttonBarButton2, R.id.buttonBarButton4};
        String[] opens = {NewSecurityActivity.class.getName(), NewIdAndPrivacyActivity.class.getName(), "https://help.example/mobile/"};
        for (int i = 0; i < bar.length; i++) {
            home.findViewById(bar[i]).performClick();
            Intent opened = shadowOf(phone.app).getNextStartedActivity();
            assertEquals(opens[i], opened.getComponent() != null ? opened.getComponent().getClassName() : opened.getDataString());
        }
        shadowOf(home).clickMenuItem(1);
        phone.follow(SettingsActivity.class);
        shadowOf(home).clickMenuItem(5);
        NewAboutActivity about = phone.follow(NewAboutActivity.class);
        assertEquals("3.0.1.0", ((TextView) about.findViewById(R.id.aboutVersionText)).getText().toString());
    }

    @Test
    public void expiredSubscriptionTurnsProtectionOffUntilThePortalRenewsIt() throws Exception {
        phone.start(MainActivity.class, new Intent(phone.app, MainActivity.class));
        // the portal answers a request: the subscription has expired
        MobilePortal.getResultCode(phone.app, new JSONObject("{\"resultCode\":10}"));
        MainActivity home = phone.follow(MainActivity.class);
        assertEquals("Warning|Protection is turned off.|Subscription deactivated|Contact your administrator.|Security|Privacy|Help|",
                shown(home.getWindow().getDecorView()));
        assertFalse(home.findViewById(R.id.buttonBarButton1).isEnabled());
        assertFalse(ActiveProtectionIntentService.isInstallShieldEnabled(phone.app));
        assertEquals(phone.app.getString(R.string.main_status_protection_disabled), notification());
        // no more scheduled scans; the portal is asked for commands once a day
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(phone.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals("[COMMAND_POLL:" + AlarmManager.INTERVAL_DAY + "]", alarms.stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getAction() + ":" + a.interval).collect(Collectors.toList()).toString());
        home.findViewById(R.id.SubscriptionButton).performClick();
        assertEquals(Intent.ACTION_DELETE, shadowOf(home).getNextStartedActivity().getAction());

        MobilePortal.getResultCode(phone.app, new JSONObject("{\"resultCode\":0,\"info\":[]}"));
        assertFalse(LicenseManager.isLicensedCached(phone.app));
        assertTrue(ActiveProtectionIntentService.isInstallShieldEnabled(phone.app));
    }

    @Test
    public void uninstallRequestFromAnotherCopyNeedsTheAccountPassword() throws Exception {
        // the other copy of the app asks this one to remove itself
        phone.app.sendBroadcast(new Intent("ACTION_REMOVE_SELF").putExtra("package", phone.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity home = phone.follow(MainActivity.class);
        assertEquals("ACTION_UNINSTALLATION_REQUEST", home.getIntent().getAction());
        Dialog prompt = ShadowDialog.getLatestDialog();
        typeIntoDialog("wrong1");
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != prompt && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(phone.app.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).peekNextStartedActivity());
        typeIntoDialog(ManagedPhone.PASSWORD);
        phone.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_DELETE, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(phone.portalReceived("check-password"));
    }

    @Test
    public void settingsChangeThePasswordsAndReachThePortal() throws Exception {
        SettingsActivity settings = phone.start(SettingsActivity.class, new Intent(phone.app, SettingsActivity.class));
        String[][] attempts = {{"wrong1", "change_password_current_password_incorrect"},
                {ManagedPhone.PASSWORD, "account_settings_password_change_successful_body"}};
        for (String[] attempt : attempts) {
            click(settings, "settings_change_master_password");
            Dialog change = ShadowDialog.getLatestDialog();
            ((EditText) change.findViewById(R.id.currentPassword)).setText(attempt[0]);
            ((EditText) change.findViewById(R.id.newPassword)).setText("secret22");
            ((EditText) change.findViewById(R.id.confirmNewPassword)).setText("secret22");
            change.findViewById(R.id.okPassword).performClick();
            phone.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertEquals(phone.app.getString(phone.app.getResources().getIdentifier(attempt[1], "string", phone.app.getPackageName())),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        }

        // application password: Set → PIN, chosen and confirmed
        click(settings, "settings_change_application_password");
        LDPLoginActivity login = phone.follow(LDPLoginActivity.class);
        LoginManager manager = phone.follow(LoginManager.class);
        ProtectionMethodSettings methods = phone.follow(ProtectionMethodSettings.class);
        click(methods, "unlock_set_pin");
        Intent request = new Intent(manager, ProtectionMethodSettings.class);
        shadowOf(manager).receiveResult(request, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
        Pin pin = phone.follow(Pin.class);
        for (int i = 0; i < 2; i++) {
            ((EditText) pin.findViewById(com.obdator.security.AppResources.Id.pin_pad_pin)).setText("4711");
            pin.findViewById(com.obdator.security.AppResources.Id.pin_pad_continue).performClick();
        }
        shadowOf(manager).receiveResult(new Intent(manager, Pin.class), shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        shadowOf(login).receiveResult(new Intent(login, LoginManager.class), shadowOf(manager).getResultCode(), null);
        assertTrue(login.isFinishing());
        Camera.CameraInfo front = new Camera.CameraInfo(); // with a front camera, photos on failed unlocks can be set
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        settings = phone.start(SettingsActivity.class, new Intent(phone.app, SettingsActivity.class));
        assertNotNull(settings.findPreference("PREF_MUGSHOT_ON_FAILED_DEVICE_UNLOCK"));
        assertEquals(phone.app.getString(R.string.settings_change_application_password_title),
                settings.findPreference("settings_change_application_password").getTitle());
        // reset: the account password (changed above) opens a forced credential setup
        click(settings, "settings_reset_application_password");
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.currentPassword)).setText("secret22");
        reset.findViewById(R.id.okPassword).performClick();
        assertTrue(phone.follow(LDPLoginActivity.class).getIntent().getBooleanExtra("ForceReset", false));
        shadowOf(phone.app).clearNextStartedActivities();

        click(settings, "PREF_SUPPORT_COLLECT_AND_MAIL_LOGS");
        phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(settings, "PREF_SUPPORT_FORCE_LICENSE_CHECK");
        phone.runServices();
        assertTrue(phone.portalReceived("change-password") && phone.portalReceived("check-password")
                && phone.portalReceived("retrieve-command-queue"));

        // the general settings page leads to the support options page
        PreferencesActivity general = phone.start(PreferencesActivity.class, new Intent(phone.app, PreferencesActivity.class)
                .putExtra(PreferencesActivity.PAGE_EXTRA, PreferencesActivity.PAGE_GENERAL));
        click(general, "PREF_SUPPORT_OPTIONS");
        PreferencesActivity support = phone.follow(PreferencesActivity.class);
        assertTrue(support.getPreferenceScreen().findPreference("PREF_USE_CLOUD_BASED_SCANNING") != null);
    }

    private void click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutGestureOpensSupportAndEachSupportButtonActs() throws Exception {
        NewAboutActivity about = phone.start(NewAboutActivity.class, new Intent(phone.app, NewAboutActivity.class));
        // the user draws the support gesture over the About screen
        GestureLibrary library = GestureLibraries.fromRawResource(phone.app, R.raw.gestures);
        library.load();
        Gesture gesture = library.getGestures(library.getGestureEntries().iterator().next()).get(0);
        View overlay = about.findViewById(R.id.gestureView);
        long time = SystemClock.uptimeMillis();
        for (GestureStroke stroke : gesture.getStrokes()) {
            float[] p = stroke.points;
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            for (int i = 2; i < p.length; i += 2) {
                time += 10;
                overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
            }
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        SupportActivity support = phone.follow(SupportActivity.class);

        AppPreferences.putLong(phone.app, "last_scan", 12345L);
        support.findViewById(R.id.supportResetLastScan).performClick();
        assertEquals(0L, AppPreferences.getLongOrDefault(phone.app, "last_scan"));
        support.findViewById(R.id.supportRemoveAllAlerts).performClick();
        phone.waitFor(() -> phone.portalReceived("remove-all-alert"));
        String deviceId = LicenseManager.isSdkLicensed(phone.app);
        support.findViewById(R.id.supportResetDeviceID).performClick();
        assertFalse(deviceId.equals(LicenseManager.isSdkLicensed(phone.app)));
        support.findViewById(R.id.supportSetDeviceID).performClick();
        typeIntoDialog("device-7");
        assertEquals("device-7", LicenseManager.isSdkLicensed(phone.app));
        support.findViewById(R.id.supportToggleDeviceAdmin).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(support).getNextStartedActivity().getAction());
        AppPreferences.putString(phone.app, "PREF_ENCODED_ALTERNATIVE_CREDENTIALS", "set");
        support.findViewById(R.id.clearApplicationPassword).performClick();
        assertEquals("", AppPreferences.getStringOrDefault(phone.app, "PREF_ENCODED_ALTERNATIVE_CREDENTIALS"));
        String host = MobilePortal.getHost(phone.app);
        support.findViewById(R.id.supportToggleEnvironment).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertTrue(MobilePortal.isUsingSsl(phone.app));
        support.findViewById(R.id.supportTogglePortalHTTPS).performClick();
        assertFalse(MobilePortal.isUsingSsl(phone.app));
        support.findViewById(R.id.supportSetMobilePortal).performClick();
        typeIntoDialog(host);
        assertEquals(host, MobilePortal.getHost(phone.app));
        support.findViewById(R.id.supportSetLicenseServerHost).performClick();
        typeIntoDialog("licence.example");
        assertTrue(LicenseManager.clearLicense(phone.app).contains("licence.example"));
        support.findViewById(R.id.supportResetLicenseInfo).performClick();
        assertFalse(MobilePortal.isSetupComplete(phone.app));
    }
}
