/*
 * Shows the secure web browsing screen: a toggle for blocking known threats, a badge and status
 * band driven by the count of blocked sites, and a button bar. onCreate builds the views, and
 * setupBlockBox assigns the toggle field that refreshDisplay later uses. onResume calls
 * refreshDisplay each time, re-reading the setting and whether it may be changed. Toggling writes
 * the setting to ActiveProtectionIntentService and refreshes again.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ToggleButton;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.ScanController;
import com.obdator.security.sme.CalloutButton.CalloutColor;
import com.obdator.security.sme.CustomLayouts.BreadCrumbs;
import com.obdator.security.sme.CustomLayouts.ButtonBar;
import com.obdator.security.sme.CustomLayouts.CalloutBadge;
import com.obdator.security.sme.CustomLayouts.StatusBand;
import com.obdator.security.sme.CustomLayouts.ToggleBox;
import com.obdator.security.sme.SecurityStatusChecker.StatusLevel;

public class NewSecureBrowsingActivity extends SecureActivity
{
	/**
	 * Assigned in setupBlockBox during onCreate. refreshDisplay needs it set, which holds because
	 * onResume follows onCreate.
	 */
	private ToggleButton toggle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load our layout
        setContentView(R.layout.new_secure_browsing_main);

        // configure the title band
        setupBreadCrumbs();

        setupBlockBox();
        setupButtonBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshing on every resume picks up changes made while the screen was hidden.
        refreshDisplay();
    }

    private void refreshDisplay()
    {
        updateStatus();

        // show state of secure web browsing
        toggle.setChecked(ActiveProtectionIntentService.isSecureBrowsingEnabled(this));
        // The toggle is disabled when SecurityStatusChecker says secure browsing cannot be
        // changed.
        toggle.setEnabled(SecurityStatusChecker.canChangeSecureBrowsing(this));
    }

    private void setupBreadCrumbs()
    {
        BreadCrumbs bcView = (BreadCrumbs) findViewById(R.id.secbTopBand);
        bcView.setNavigationFromResources(R.string.secureweb_bread_crumb, R.drawable.ic_menu_back, createFinishListener());
    }

    private void updateStatus()
    {
        // Starts green and turns yellow when the blocked-site count is positive. For example, a
        // count of 3 shows a yellow badge reading "3" and the warning status.
        StatusLevel statusLevel = StatusLevel.Green;

        CalloutBadge visitedBadge = (CalloutBadge) findViewById(R.id.secbBlockKnownThreatsCalloutBadge);
        StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.secbStatusBand);

        int blockedSites = SecurityStatusChecker.getSecureBrowsingRiskCount(this);
        if (blockedSites > 0)
        {
            statusLevel = StatusLevel.Yellow;

            // Concatenating with an empty string turns the count into the badge text.
            visitedBadge.setText("" + blockedSites);
            visitedBadge.setColor(CalloutColor.Yellow);
            visitedBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            visitedBadge.setVisibility(View.GONE);
        }

        // set up status display
        int brandingText = R.string.secureweb_title;
        int statusText = R.string.secureweb_status_ok;
        int statusImage = R.drawable.statusgreen;
        switch (statusLevel)
        {
        case Green:
            statusText = R.string.secureweb_status_ok;
            statusImage = R.drawable.statusgreen;
            break;
        case Yellow:
            statusText = R.string.secureweb_status_warning;
            statusImage = R.drawable.statusyellow;
            break;
        case Red:
            statusText = R.string.secureweb_status_critical;
            statusImage = R.drawable.statusred;
            break;
        }

        statusBand.setStatusFromResource(statusImage, brandingText, statusText);
    }

    private static boolean isBrowserSupported(Context context)
    {
        boolean enabled = false;

        // On API levels above 22 this returns false, so the toggle is hidden. On 22 or lower it is
        // true when at least one of the listed browser packages is installed.
        if (Build.VERSION.SDK_INT <= 22)
        {
            if (ScanController.isPackageInstalled(context, "com.android.browser"))
                enabled = true;
            if (ScanController.isPackageInstalled(context, "com.google.android.browser"))
                enabled = true;
            if (ScanController.isPackageInstalled(context, "com.sec.android.app.sbrowser"))
                enabled = true;
            if (ScanController.isPackageInstalled(context, "com.htc.sense.browser"))
                enabled = true;
            if (ScanController.isPackageInstalled(context, "com.android.chrome"))
                enabled = true;
        }

        return enabled;
    }

    private void setupBlockBox()
    {
        ToggleBox box = (CustomLayouts.ToggleBox) findViewById(R.id.secbBlockKnownThreatsBox);
        toggle = (ToggleButton) box.findViewById(R.id.tbToggleButton);

        if (isBrowserSupported(this) == false)
        {
            toggle.setVisibility(View.GONE);
            // Unsupported browsers get the disabled detail text and a listener that does nothing.
            box.setContentFromResources(R.string.secureweb_block_threats_box_title, R.string.secureweb_block_threats_box_detail_disabled,
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    });
        }
        else
        {
            // When the setting cannot be changed, the toggle is disabled and the admin variant of
            // the detail text is shown.
            boolean enabled = SecurityStatusChecker.canChangeSecureBrowsing(this);
            toggle.setEnabled(enabled);

            // set the text, and press listener
            box.setContentFromResources(R.string.secureweb_block_threats_box_title, enabled ? R.string.secureweb_block_threats_box_detail
                    : R.string.secureweb_block_threats_box_detail_admin, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Saves the toggle's current checked state as the setting. refreshDisplay then
                    // resets the toggle from what the service reports.
                    ActiveProtectionIntentService.setSecureBrowsing(NewSecureBrowsingActivity.this, toggle.isChecked());
                    refreshDisplay();
                }
            });

        }
    }

    private void setupButtonBar()
    {
        // wire-up the button bar
        ButtonBar bb = (ButtonBar) findViewById(R.id.secbButtonBar);
        // Slot 1 opens the ignore list in URL mode through the "urlIgnoreList" extra.
        bb.setButton(1, R.string.secureweb_btn_ignored_websites, new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), NewIgnoreListViewActivity.class);
                intent.putExtra("urlIgnoreList", true);
                startActivityForResult(intent, 1);
            }
        });
        // Slots 2 and 3 get no text resource (0) and no listener.
        bb.setButton(2, 0, null);
        bb.setButton(3, 0, null);
        bb.setButton(4, R.string.secureweb_btn_help, createEulaListener(this, R.string.secure_browsing_settings_how_does_this_work_again_title,
                R.string.secure_browsing_settings_how_does_this_work_again));
    }
}
