package com.obdator.engine.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obdator.engine.common.license.PassedLicenseCheck;
import com.obdator.engine.urlcheck.UrlChecker;
import com.obdator.engine.urlcheck.UrlIgnoreList;
import com.obdator.engine.urlcheck.UrlReputationCache;
import com.obdator.engine.urlcheck.UrlStatus;
import com.obdator.security.sme.SafeBrowsingAlertActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import standin.CloudServer;

/**
 * URL checks: the web shield's check of a visited URL (as its history observer hands it on), and
 * the order in which a URL's verdict is looked up. Host names differ per case, because the
 * verdict cache and the temporary ignore list live as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudServer cloud = new CloudServer();

    @Before
    public void setUp() throws Exception {
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(own.requestedPermissions);
        cloud.start();
        cloud.pointApp(app);
        PassedLicenseCheck.leave(app, "ABCDE12345FGHIJ");
        UrlIgnoreList.clearAll(app);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** A bad URL sends the browser to the block page and starts the alert; a good one is left alone. */
    @Test
    public void visitedUrlIsCheckedAndBlocked() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.sec.android.app.sbrowser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        BrowserAction samsung = new BrowserResolver().getSamsungBrowser(app);
        cloud.addBadUrl("watch-bad.example/page", 10, false);

        new UrlCheckTask("http://watch-good.example/", app, samsung, new UrlChecker(false)).run();
        assertNull(shadowOf(app).getNextStartedActivity());

        new UrlCheckTask("http://watch-bad.example/page?q=1", app, samsung, new UrlChecker(false)).run();
        // the most recent first
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(SafeBrowsingAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("watch-bad.example/page", alert.getStringExtra("url"));
        assertEquals("http://watch-bad.example/page?q=1", alert.getStringExtra("originalUrl"));
        assertEquals(UrlStatus.KnownBadPage, alert.getSerializableExtra("result"));
        Intent blockPage = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sec.android.app.sbrowser", blockPage.getComponent().getPackageName());
        assertEquals("www.protect-mobile.example", blockPage.getData().getHost());
    }

    /** The cloud's verdicts, and the lists and cache consulted before it, in their order. */
    @Test
    public void lookupOrder() throws Exception {
        cloud.addBadUrl("order-page.example/bad", 10, false);
        cloud.addBadUrl("order-domain.example", 15, true);
        cloud.addBadUrl("order-phish.example/login", 50, false, 57);
        cloud.addBadUrl("order-odd.example", 30, false);
        assertEquals(UrlStatus.KnownBadPage, classify("http://order-page.example/bad?x=1"));
        assertEquals(UrlStatus.KnownBadDomain, classify("https://order-domain.example/any/page"));
        assertEquals(UrlStatus.Phishing, classify("order-phish.example/login"));
        assertEquals(UrlStatus.Suspicious, classify("order-odd.example"));
        assertEquals(UrlStatus.Clean, classify("order-good.example"));

        // the cloud's verdict is kept for an hour
        cloud.addBadUrl("order-good.example", 10, false);
        assertEquals(UrlStatus.Clean, classify("order-good.example/"));
        // trusted domains are never looked up
        cloud.addBadUrl("www.safe-browse.example", 10, false);
        assertEquals(UrlStatus.Clean, classify("http://www.safe-browse.example/help"));
        assertEquals(5, lookups());

        // the block list comes before the cloud, the URL ignore list before both
        try (FileOutputStream out = app.openFileOutput("UrlBlockList", 0)) {
            out.write("[\"order-listed.example\"]".getBytes("UTF-8"));
        }
        assertEquals("use_default", new UrlChecker(false).getRedirectUrl(app, "http://order-listed.example/a"));
        UrlIgnoreList.add(app, "order-listed.example", UrlStatus.InBlockList);
        UrlIgnoreList.add(app, "order-page.example/bad", UrlStatus.KnownBadPage);
        assertEquals(UrlStatus.InIgnoreList, classify("http://order-listed.example/a"));
        assertEquals(UrlStatus.InIgnoreList, classify("http://order-page.example/bad"));
        // the temporary ignore list comes first of all
        UrlReputationCache.addToIgnoreList("order-domain.example/any/page", 60000L);
        assertEquals(UrlStatus.InIgnoreList, classify("https://order-domain.example/any/page"));
        assertEquals(UrlStatus.KnownBadDomain, classify("https://order-domain.example/other"));
        assertEquals(6, lookups());
    }

    private UrlStatus classify(String url) throws Exception {
        return UrlChecker.classify(app, url, 3000);
    }

    private int lookups() {
        int count = 0;
        for (CloudServer.Received r : cloud.received()) {
            if (r.path.contains("LookupUrl")) {
                count++;
            }
        }
        return count;
    }
}
