package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.common.EnginePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

/** The first-run setup wizard, from the launcher to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private ManagedPhone phone;
    private ShadowDevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        phone = new ManagedPhone();
        dpm = shadowOf(phone.app.getSystemService(DevicePolicyManager.class));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private Intent launcher() {
        return phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
    }

    @Test
    public void newInstallIsSetUpFromTheLauncherAndResumesAfterARestart() throws Exception {
        // the administrator's policy asks for a device password
        phone.portal.setPolicy(Collections.singletonMap(25, "1"));
        phone.start(MainActivity.class, launcher());

        ConfiguratorWelcomeScreen welcome = phone.follow(ConfiguratorWelcomeScreen.class);
        View next = welcome.findViewById(R.id.next_button);
        phone.waitFor(() -> next.getVisibility() == View.VISIBLE); // no other copy of the app found
        next.performClick();

        AccountCreationActivity account = phone.follow(AccountCreationActivity.class);
        ((EditText) account.findViewById(R.id.account_email)).setText(ManagedPhone.EMAIL);
        ((EditText) account.findViewById(R.id.account_password)).setText("wrong1");
        account.findViewById(R.id.next_button).performClick();
        phone.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(account.getString(R.string.account_creation_refused), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) account.findViewById(R.id.account_password)).setText(ManagedPhone.PASSWORD);
        account.findViewById(R.id.next_button).performClick();
        phone.waitFor(account::isFinishing);

        // a restart: the launcher goes on where the wizard stopped
        shadowOf(phone.app).clearNextStartedActivities();
        phone.start(MainActivity.class, launcher());
        ConfiguratorDAScreen admin = phone.follow(ConfiguratorDAScreen.class);
        admin.findViewById(R.id.next_button).performClick();
        Intent request = shadowOf(admin).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // the user accepts: the system makes the app an administrator and tells its receiver
        ComponentName receiver = new ComponentName(phone.app, WrDeviceAdminReceiver.class);
        dpm.setActiveAdmin(receiver);
        phone.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(receiver));
        phone.returnResult(admin, request, Activity.RESULT_OK);
        phone.waitFor(admin::isFinishing); // the portal's policy is fetched and applied

        ConfiguratorPolicyScreen password = phone.follow(ConfiguratorPolicyScreen.class);
        password.findViewById(R.id.next_button).performClick();
        request = shadowOf(password).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, request.getAction());
        dpm.setActivePasswordSufficient(true);
        phone.returnResult(password, request, Activity.RESULT_OK);

        ConfiguratorCompleteScreen complete = phone.follow(ConfiguratorCompleteScreen.class);
        phone.waitFor(() -> phone.portalReceived("setting-changed"));
        assertTrue(LicenseManager.getStore(phone.app));
        phone.runServices();
        // the daily alarm's first run is due at once: it starts the initial scan
        phone.fireAlarm("DAILY_ALARM");
        assertTrue(shadowOf(phone.app).getAllStartedServices().stream().anyMatch(i -> "ACTION_COMMAND_START_SCAN".equals(i.getAction())));
        phone.fireAlarm("COMMAND_POLL");
        assertTrue(phone.portalReceived("link-device") && phone.portalReceived("retrieve-device-settings"));

        complete.findViewById(R.id.next_button).performClick();
        MainActivity home = phone.follow(MainActivity.class);
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutAPasswordPolicyTheAppPasswordIsSetInsteadAndAdminLossLeadsBack() throws Exception {
        // a restart after the policy was applied: it asks for no device password
        MobilePortal.linkDevice(phone.app, ManagedPhone.EMAIL, ManagedPhone.PASSWORD);
        for (String done : new String[] {"CONFIGURATOR_WELCOMED", "CONFIGURATOR_ACCOUNT_CREATION", "DEVICE_ADMINISTRATION_ENABLED",
                "MOBILE_PORTAL_POLICY_APPLIED", "MOBILE_PORTAL_SETUP_COMPLETE"}) {
            AppPreferences.putBoolean(phone.app, "PREF_" + done, true);
        }
        ComponentName receiver = new ComponentName(phone.app, WrDeviceAdminReceiver.class);
        dpm.setActiveAdmin(receiver);
        phone.start(MainActivity.class, launcher());
        ConfiguratorCredScreen credentials = phone.follow(ConfiguratorCredScreen.class);
        credentials.findViewById(R.id.next_button).performClick();
        Intent request = shadowOf(credentials).getNextStartedActivity();
        assertEquals(com.obdator.security.sme.admin.LDPLoginActivity.class.getName() + ":CredentialsSetup",
                request.getComponent().getClassName() + ":" + request.getStringExtra("CredentialsAction"));
        phone.returnResult(credentials, request, Activity.RESULT_OK); // the app password was chosen
        assertTrue(AppPreferences.getBooleanOrDefault(phone.app, "PREF_CONFIGURATOR_CRED_SET"));
        phone.follow(ConfiguratorCompleteScreen.class);
        // the portal's first answer ends the initial-scan period
        phone.waitFor(() -> phone.portalReceived("setting-changed") && !AppPreferences.getBooleanOrDefault(phone.app, "PREF_START_INITIAL_SCAN"));
        assertTrue(LicenseManager.getStore(phone.app));

        // the user turns device administration off: the wizard's admin step opens, once
        phone.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(receiver));
        for (int i = 0; i < 2; i++) {
            phone.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(receiver));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals(ConfiguratorDAScreen.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    /** A device whose lock screen already meets the policy goes from the admin step to the end, without an app password. */
    @Test
    public void anAlreadySecuredDeviceSkipsTheAppPassword() throws Exception {
        for (String done : new String[] {"CONFIGURATOR_WELCOMED", "CONFIGURATOR_ACCOUNT_CREATION", "MOBILE_PORTAL_POLICY_APPLIED"}) {
            AppPreferences.putBoolean(phone.app, "PREF_" + done, true);
        }
        phone.start(MainActivity.class, launcher());
        ConfiguratorDAScreen admin = phone.follow(ConfiguratorDAScreen.class);
        admin.findViewById(R.id.next_button).performClick();
        Intent request = shadowOf(admin).getNextStartedActivity();
        ComponentName receiver = new ComponentName(phone.app, WrDeviceAdminReceiver.class);
        dpm.setActiveAdmin(receiver);
        phone.app.getSystemService(DevicePolicyManager.class).setPasswordQuality(receiver, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        dpm.setActivePasswordSufficient(true);
        phone.returnResult(admin, request, Activity.RESULT_OK);
        phone.follow(ConfiguratorCompleteScreen.class);
        assertTrue(admin.isFinishing());
    }

    /** A policy that the portal fails to send ends the wait with an error and Retry, not a screen blocked for good. */
    @Test
    public void aPolicyThePortalFailsToSendOffersARetry() throws Exception {
        for (String done : new String[] {"CONFIGURATOR_WELCOMED", "CONFIGURATOR_ACCOUNT_CREATION", "DEVICE_ADMINISTRATION_ENABLED",
                "MOBILE_PORTAL_SETUP_COMPLETE"}) {
            AppPreferences.putBoolean(phone.app, "PREF_" + done, true);
        }
        dpm.setActiveAdmin(new ComponentName(phone.app, WrDeviceAdminReceiver.class));
        phone.start(MainActivity.class, launcher());
        ConfiguratorDAScreen policy = phone.follow(ConfiguratorDAScreen.class);
        policy.findViewById(R.id.next_button).performClick();
        // the portal knows no such device and refuses the request
        phone.waitFor(() -> phone.portalReceived("retrieve-device-settings"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        phone.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        String retry = policy.getString(R.string.configurator_get_policy_footer_retry);
        assertEquals(retry, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(retry, ((TextView) policy.findViewById(R.id.footer_text)).getText().toString());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.next_button).getVisibility());
    }

    /** The router sends each screen to the first step not done yet, in the wizard's order. */
    @Test
    public void routerStartsTheFirstUnfinishedStep() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        String[] expected = {
                ConfiguratorWelcomeScreen.class.getName(), AccountCreationActivity.class.getName(),
                ConfiguratorDAScreen.class.getName(), ConfiguratorDAScreen.class.getName() + ":GetPolicy",
                ConfiguratorPolicyScreen.class.getName() + ":SetPassword", ConfiguratorCredScreen.class.getName(), null};
        Runnable[] steps = {
                () -> AppPreferences.putBoolean(phone.app, "PREF_CONFIGURATOR_WELCOMED", true),
                () -> AppPreferences.putBoolean(phone.app, "PREF_CONFIGURATOR_ACCOUNT_CREATION", true),
                () -> {
                    dpm.setActiveAdmin(new ComponentName(phone.app, WrDeviceAdminReceiver.class));
                    AppPreferences.putBoolean(phone.app, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);
                },
                () -> {
                    AppPreferences.putBoolean(phone.app, "PREF_MOBILE_PORTAL_POLICY_APPLIED", true);
                    AppPreferences.putBoolean(phone.app, "PREF_AUTHORIZATION_REQUIRED", true);
                },
                () -> AppPreferences.putBoolean(phone.app, "PREF_AUTHORIZATION_REQUIRED", false),
                () -> {
                    AppPreferences.putBoolean(phone.app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
                    AppPreferences.putBoolean(phone.app, "PREF_CONFIGURATOR_COMPLETE", true);
                    ActiveProtectionIntentService.setMasterSwitch(phone.app, false);
                },
                null};
        for (int i = 0; i < expected.length; i++) {
            ConfiguratorRouter.routeToNextScreen(caller);
            Intent started = shadowOf(phone.app).getNextStartedActivity();
            String screen = started == null ? null : started.getComponent().getClassName()
                    + (started.hasExtra("") ? ":" + started.getStringExtra("") : "");
            assertEquals(expected[i], screen);
            if (steps[i] != null) {
                steps[i].run();
            }
        }
        // setup done: protection is switched on, the caller stays
        assertTrue(EnginePrefs.getBoolean(phone.app, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH"));
    }
}
