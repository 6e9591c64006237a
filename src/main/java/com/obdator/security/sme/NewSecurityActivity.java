/*
 * Shows the top-level security screen, combining antivirus threats and blocked websites into one
 * green, yellow or red status. The status drives the status band and the two count badges. Arrow
 * boxes open the antivirus and secure browsing screens. onResume repaints the status and registers
 * scanReceiver for scan-state broadcasts, and onPause unregisters it. Repaints from scans
 * therefore happen only while the screen is in the foreground.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.obdator.security.sme.CalloutButton.CalloutColor;
import com.obdator.security.sme.CustomLayouts.ArrowBox;
import com.obdator.security.sme.CustomLayouts.BreadCrumbs;
import com.obdator.security.sme.CustomLayouts.CalloutBadge;
import com.obdator.security.sme.CustomLayouts.StatusBand;
import com.obdator.security.sme.SecurityStatusChecker.StatusLevel;

public class NewSecurityActivity extends SecureActivity
{
    /**
     * A single receiver object, so the instance unregistered in onPause is the one registered in
     * onResume.
     */
    private final ScanStateReceiver scanReceiver = new ScanStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load our layout
        setContentView(R.layout.new_security_main);

        setupBreadCrumbs();

        // wire-up arrow boxes to launch other activities
        setupArrowBoxes();
    }

    @Override
    protected void onPause()
    {
        // unregister receiver when app is paused
        unregisterReceiver(scanReceiver);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // refresh the status display
        updateStatus();

        // register for scan state updates
        registerReceiver(scanReceiver, new IntentFilter("com.obdator.security.action.SCAN_STATE_CHANGED"));
    }

    private void setupBreadCrumbs()
    {
        BreadCrumbs bcView = (BreadCrumbs) findViewById(R.id.secTopBand);
        bcView.setNavigationFromResources(R.string.sec_bread_crumb, R.drawable.ic_menu_home, createFinishListener());
    }

    private void updateStatus()
    {
        // determine status
        StatusLevel statusLevel = StatusLevel.Green;

        CalloutBadge antiVirusBadge = (CalloutBadge) findViewById(R.id.secAvProtectionCalloutBadge);
        {
            int avBadgeCount = SecurityStatusChecker.getThreatRiskCount(this);
            if (avBadgeCount > 0)
            {
                if(SecurityStatusChecker.countNonPuaApps(this) > 0)
                {
                    statusLevel = StatusLevel.Red;
                    antiVirusBadge.setColor(CalloutColor.Red);
                }
                else
                {
                    statusLevel = StatusLevel.Yellow;
                    antiVirusBadge.setColor(CalloutColor.Yellow);
                }

                antiVirusBadge.setText("" + avBadgeCount);
                antiVirusBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                antiVirusBadge.setVisibility(View.GONE);
            }
        }

        CalloutBadge secureWebBadge = (CalloutBadge) findViewById(R.id.secSecureBrowsingCalloutBadge);
        {
            int blockedSites = SecurityStatusChecker.getSecureBrowsingRiskCount(this);
            if (blockedSites > 0)
            {
                // Blocked sites can only raise green to yellow; they never lower a red status set
                // by threats.
                if (statusLevel == StatusLevel.Green)
                    statusLevel = StatusLevel.Yellow;

                secureWebBadge.setText("" + blockedSites);
                secureWebBadge.setColor(CalloutColor.Yellow);
                secureWebBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                secureWebBadge.setVisibility(View.GONE);
            }
        }

        // set up status display
        int brandingText = R.string.sec_title;
        int statusText = R.string.sec_status_ok;
        int statusImage = R.drawable.statusgreen;
        // The chosen level picks the matching status text and image.
        switch (statusLevel)
        {
        case Green:
            statusText = R.string.sec_status_ok;
            statusImage = R.drawable.statusgreen;
            break;
        case Yellow:
            statusText = R.string.sec_status_warning;
            statusImage = R.drawable.statusyellow;
            break;
        case Red:
            statusText = R.string.sec_status_critical;
            statusImage = R.drawable.statusred;
            break;
        }

        StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.secStatusBand);
        statusBand.setStatusFromResource(statusImage, brandingText, statusText);
    }

    private void setupArrowBoxes()
    {
        // set up our callout boxes
        ArrowBox antiVirusBox = (ArrowBox) findViewById(R.id.secAvProtectionBox);
        // Each box's listener opens its sub-screen.
        antiVirusBox.setContentFromResources(R.string.sec_antivirus_box_title, R.string.sec_antivirus_box_detail,
                createActivityListener(NewAvProtectionActivity.class));

        ArrowBox secureWebBox = (ArrowBox) findViewById(R.id.secSecureBrowsingBox);
        secureWebBox.setContentFromResources(R.string.sec_secureweb_box_title, R.string.sec_secureweb_box_detail,
                createActivityListener(NewSecureBrowsingActivity.class));
    }

    // inner classes

    private class ScanStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent recvIntent)
        {
            if (recvIntent != null)
            {
                // Repaints only for the scan-state action and ignores intents with no action.
                if (recvIntent.getAction() != null && recvIntent.getAction().equals("com.obdator.security.action.SCAN_STATE_CHANGED"))
                {
                    // repaint our display when scan state changes
                    updateStatus();
                }
            }
        }
    }
}
