package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.engine.common.license.PassedLicenseCheck;
import com.obdator.engine.urlcheck.UrlChecker;
import com.obdator.engine.urlcheck.UrlIgnoreList;
import com.obdator.engine.urlcheck.UrlStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CloudServer;

/**
 * Secure browsing as the user meets it: the alert shown for a blocked URL and its buttons, and the
 * secure-browsing screen with its ignored-websites list. Host names differ per test, because the
 * verdict cache lives as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureBrowsingTest {
    private Application app;
    private final CloudServer cloud = new CloudServer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // the state a finished setup leaves
        AppPreferences.putBoolean(app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
        AppPreferences.putBoolean(app, "PREF_CONFIGURATOR_COMPLETE", true);
        cloud.start();
        cloud.pointApp(app);
        PassedLicenseCheck.leave(app, "ABCDE12345FGHIJ");
        UrlIgnoreList.clearAll(app);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.sec.android.app.sbrowser";
        shadowOf(app.getPackageManager()).installPackage(browser);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Go back sends the browser to the block page; Continue anyway to the URL, let through for a while. */
    @Test
    public void alertGoBackAndContinue() {
        cloud.addBadUrl("alert-bad.example/page", 30, false);
        SafeBrowsingAlertActivity alert = blockedAlert("http://alert-bad.example/page?id=7");
        assertEquals("Blocked: alert-bad.example/page", text(alert, R.id.StatusText));
        assertEquals("This site looks suspicious.", text(alert, R.id.StatusLine1Text));
        alert.findViewById(R.id.Button1).performClick();
        assertEquals("http://www.vendor-site.example/blank.htm", redirectedTo());

        alert = blockedAlert("http://alert-bad.example/page?id=7");
        alert.findViewById(R.id.Button2).performClick();
        assertEquals("http://alert-bad.example/page?id=7", redirectedTo());
        assertNull(new UrlChecker(false).getRedirectUrl(app, "http://alert-bad.example/page?id=7"));
    }

    /** Always allow reports the domain to the cloud, ignores the page from then on, and goes back to it. */
    @Test
    public void alertAlwaysAllow() throws Exception {
        cloud.addBadUrl("www.report-bad.example", 10, true);
        SafeBrowsingAlertActivity alert = blockedAlert("https://www.report-bad.example/path/page.html");
        assertEquals("This site is known to be dangerous.", text(alert, R.id.StatusLine1Text));
        alert.findViewById(R.id.Button3).performClick();
        assertEquals("https://www.report-bad.example/path/page.html", redirectedTo());
        assertEquals(1, UrlIgnoreList.getCount(app));
        assertEquals("www.report-bad.example/path/page.html", UrlIgnoreList.getAt(app, 0).getUrl());
        assertEquals(UrlStatus.KnownBadDomain, UrlIgnoreList.getAt(app, 0).getThreatType());
        assertNull(new UrlChecker(false).getRedirectUrl(app, "https://www.report-bad.example/path/page.html"));

        JsonObject report = null;
        for (long end = System.currentTimeMillis() + 30000; report == null; Thread.sleep(20)) {
            for (CloudServer.Received r : cloud.received()) {
                if (r.path.contains("ReportUrl")) {
                    report = JsonParser.parseString(r.body).getAsJsonObject();
                }
            }
            assertTrue("no report sent", System.currentTimeMillis() < end);
        }
        assertEquals("report-bad.example", report.get("url").getAsString());
        assertEquals("KnownBadDomain", report.get("status").getAsString());
        assertTrue(report.get("domainOnly").getAsBoolean());
    }

    /**
     * The screen's status (the shield against the portal's policy), its toggle hidden on this SDK,
     * and the ignored websites: open one, stop ignoring it, clear the rest.
     */
    @Test
    public void secureBrowsingScreenManagesIgnoredWebsites() {
        UrlIgnoreList.add(app, "phish.example/login", UrlStatus.Phishing);
        UrlIgnoreList.add(app, "bad.example", UrlStatus.KnownBadDomain);
        AppPreferences.putBoolean(app, "PREF_SECURE_BROWSING_POLICY", false);

        ActivityController<NewSecureBrowsingActivity> controller = Robolectric.buildActivity(NewSecureBrowsingActivity.class).setup();
        NewSecureBrowsingActivity screen = controller.get();
        assertEquals("Secure web needs your attention.", text(screen, R.id.sbStatusText));
        assertEquals("1", text(screen, R.id.cbadgeText));
        assertEquals(View.GONE, screen.findViewById(R.id.tbToggleButton).getVisibility());
        AppPreferences.putBoolean(app, "PREF_SECURE_BROWSING_POLICY", true);
        controller.pause().resume();
        assertEquals("Secure web is on.", text(screen, R.id.sbStatusText));
        assertEquals(View.GONE, screen.findViewById(R.id.secbBlockKnownThreatsCalloutBadge).getVisibility());

        screen.findViewById(R.id.buttonBarButton1).performClick();
        ActivityController<NewIgnoreListViewActivity> list =
                Robolectric.buildActivity(NewIgnoreListViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceCategory sites = (PreferenceCategory) ((PreferenceFragment) list.get().getFragmentManager()
                .findFragmentById(R.id.threatFragmentFrame)).getPreferenceScreen().getPreference(0);
        assertEquals("Ignored websites", sites.getTitle().toString());
        assertEquals(2, sites.getPreferenceCount());

        Preference site = sites.getPreference(0);
        assertEquals("phish.example/login", site.getTitle().toString());
        site.getOnPreferenceClickListener().onPreferenceClick(site);
        NewIgnoreUrlDetailsActivity details = Robolectric.buildActivity(NewIgnoreUrlDetailsActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertEquals("phish.example/login", text(details, R.id.threatDetailTitle));
        assertEquals("This page tries to steal personal information.", text(details, R.id.threatDetailDescription));
        details.findViewById(R.id.threatDetailTopButton).performClick();
        assertTrue(details.isFinishing());
        assertEquals(1, UrlIgnoreList.getCount(app));
        assertEquals("bad.example", UrlIgnoreList.getAt(app, 0).getUrl());

        shadowOf(list.get()).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UrlIgnoreList.getCount(app));
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.threatEmptyText).getVisibility());
    }

    /** Checks the URL as the web shield does and returns the alert the blocked URL starts. */
    private SafeBrowsingAlertActivity blockedAlert(String url) {
        UrlChecker checker = new UrlChecker(false);
        assertEquals("use_default", checker.getRedirectUrl(app, url));
        checker.onUrlBlocked(url);
        return Robolectric.buildActivity(SafeBrowsingAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Runs the service the alert started and returns the URL the browser was sent to. */
    private String redirectedTo() {
        Intent redirect = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_REDIRECT_BROWSER", redirect.getAction());
        Robolectric.buildIntentService(ScanService.class, redirect).create().handleIntent().destroy();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sec.android.app.sbrowser", browser.getComponent().getPackageName());
        return browser.getDataString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
