package com.obdator.security.sme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obdator.security.sme.lockdown.LostDeviceLockdown;

/**
 * Lost device protection settings screen. Each of its two toggles is changed only after password
 * verification.
 */
public class NewLdpActivity extends SecureActivity
{

  private ToggleButton phoneProtectionToggle = null;
  private ToggleButton simLockToggle = null;

  /**
   * The request code sent through PasswordVerifyTask comes back in onFeatureChanged and decides
   * which setting flips. Any code other than phoneProtectionRequestCode flips the SIM setting.
   */
  private final int phoneProtectionRequestCode = 12345; // Doesn't matter, just needs to be distinct from the simLock Request Code
  private final int simLockRequestCode = 77745; // Doesn't matter, just needs to be distinct from the Phone Protection Request Code


  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    /* Content */
    setContentView(R.layout.new_ldp_main);
    setupBreadCrumbs();

    /* Display */
    refreshStatus();
    setupToggleBoxes();
    setupButtonBar();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Settings and risks may have changed while the screen was away, so the badge and toggles are
    // reloaded from preferences on every resume.
    refreshUi();
  }

  /**
   * Update the security status band and the toggle boxes.
   *
   */
  private void refreshUi()
  {
    updateStatusBand();
    View ldpSimLockBox = findViewById(R.id.ldpSimLockBox);
    // On devices without SIM lock support the box is hidden, but its toggle is still updated
    // below.
    ldpSimLockBox.setVisibility(PhoneNumbers.supportsSimLock(this) ? View.VISIBLE : View.GONE);

    // update the toggle boxes from the stored settings
    phoneProtectionToggle.setChecked(AppPreferences.getBooleanOrDefault(this, "PREF_SHIELDS_LOST_PHONE"));
    simLockToggle.setChecked(AppPreferences.getBooleanOrDefault(this, "PREF_LOST_DEVICE_WATCH_SIMCARD"));
  }

  private void setupBreadCrumbs()
  {
    CustomLayouts.BreadCrumbs topBand = (CustomLayouts.BreadCrumbs) findViewById(R.id.ldpTopBand);
    topBand.setNavigationFromResources(R.string.ldp_bread_crumb, R.drawable.ic_menu_back, this.createFinishListener());
  }

  private void updateStatusBand()
  {
    // Starts Green and becomes Yellow once at least one lost-device risk is counted; nothing here
    // sets Red.
    SecurityStatusChecker.StatusLevel status = SecurityStatusChecker.StatusLevel.Green;

    //show callout badge if appropriate
    CustomLayouts.CalloutBadge calloutBadge = (CustomLayouts.CalloutBadge) findViewById(R.id.ldpCalloutBadge);
    int riskCount = SecurityStatusChecker.getLostDeviceRiskCount(this);
    if (riskCount > 0)
    {
      status = SecurityStatusChecker.StatusLevel.Yellow;
      // Shows the plain count, so 3 risks gives "3".
      calloutBadge.setText(riskCount + "");
      calloutBadge.setColor(CalloutButton.CalloutColor.Yellow);
      calloutBadge.setVisibility(View.VISIBLE);
    }
    else
    {
      calloutBadge.setVisibility(View.GONE);
    }

    // update screen elements
    CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.ldpStatusBand);
    int statusStringId, iconId;

    switch (status)
    {
      case Green:
        statusStringId = R.string.ldp_status_ok;
        iconId = R.drawable.statusgreen;
        break;
      case Yellow:
        statusStringId = R.string.ldp_status_warning;
        iconId = R.drawable.statusyellow;
        break;
      case Red:
        statusStringId = R.string.ldp_status_critical;
        iconId = R.drawable.statusred;
        break;
      default:
        statusStringId = R.string.ldp_status_ok;
        iconId = R.drawable.statusgreen;
    }
    statusBand.setStatusFromResource(iconId, R.string.ldp_title, statusStringId);
  }

  /**
   * Update the status summary on this dashboard.
   *
   */
  private void refreshStatus()
  {
    updateStatusBand();
  }

  @SuppressLint("CutPasteId")
  private void setupToggleBoxes()
  {
    // When this is true, both toggles are disabled and their detail text switches to the admin
    // wording.
    final boolean configLocked = SecurityStatusChecker.isHostMatched(this);

    /* LDP Phone Protection Box */
    CustomLayouts.ToggleBox phoneProtection = (CustomLayouts.ToggleBox) findViewById(R.id.ldpPhoneProtectionBox);
    phoneProtectionToggle = (ToggleButton) phoneProtection.findViewById(R.id.tbToggleButton);
    phoneProtectionToggle.setEnabled(!configLocked);
    phoneProtection.setContentFromResources(R.string.ldp_device_protection_box_title, configLocked ? R.string.ldp_device_protection_box_detail_admin : R.string.ldp_device_protection_box_detail,
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            phoneProtectionToggle.setChecked(AppPreferences.getBooleanOrDefault(NewLdpActivity.this, "PREF_SHIELDS_LOST_PHONE")); // ensure the toggle shows the stored state, not how the user tried to change it
            // A recent verification skips the prompt and applies the change at once.
            if(PasswordVerifyTask.isRecentlyVerified(2)==true)
              NewLdpActivity.this.onFeatureChanged(true,phoneProtectionRequestCode);
            else
              PasswordVerifyTask.verifyPassword(NewLdpActivity.this, true, false,phoneProtectionRequestCode);
          }
        });

    CustomLayouts.ToggleBox simCard = (CustomLayouts.ToggleBox) findViewById(R.id.ldpSimLockBox);
    simLockToggle = (ToggleButton) simCard.findViewById(R.id.tbToggleButton);
    simLockToggle.setEnabled(!configLocked);
    simCard.setContentFromResources(R.string.ldp_sim_card_lock_box_title, configLocked ? R.string.ldp_sim_card_lock_box_detail_admin : R.string.ldp_sim_card_lock_box_detail,
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            simLockToggle.setChecked(AppPreferences.getBooleanOrDefault(NewLdpActivity.this, "PREF_LOST_DEVICE_WATCH_SIMCARD")); // ensure the toggle shows the stored state, not how the user tried to change it
            // A recent verification skips the prompt and applies the change at once.
            if(PasswordVerifyTask.isRecentlyVerified(2)==true)
              NewLdpActivity.this.onFeatureChanged(true,simLockRequestCode);
            else
              PasswordVerifyTask.verifyPassword(NewLdpActivity.this, true, false,simLockRequestCode);
          }
        });
  }


  private void setupButtonBar()
  {
    CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.ldpButtonBar);
    buttonBar.setButton(1, R.string.ldp_btn_log, createActivityListener(LDPLogActivity.class));
    // Slots 2 and 3 are left with no text and no listener.
    buttonBar.setButton(2, 0, null);
    buttonBar.setButton(3, 0, null);
    buttonBar.setButton(4, R.string.ldp_btn_help, createUrlListener("lost_device_protection.htm"));
  }

  /**
   * Does nothing, so onFeatureChanged carries on straight to the change.
   */
  public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener listener)
  {
    // No confirmation dialog is shown.
  }

  @Override
  protected void onFeatureChanged(boolean passwordCorrect,int requestCode)
  {
    if (passwordCorrect)
    {
      showConfirmDialog(this, null);

      //modify the appropriate setting and update the service
      if(requestCode==phoneProtectionRequestCode)
      {
        // The new value comes from the stored preference, not from the toggle, so a stored false
        // is written as true.
        boolean newPrefValue = !AppPreferences.getBooleanOrDefault(this, "PREF_SHIELDS_LOST_PHONE");
        AppPreferences.putBoolean(this, "PREF_SHIELDS_LOST_PHONE", newPrefValue);

        if (newPrefValue == true)
        {
          // Device admin is requested only when protection is turned on. Turning it off leaves
          // admin rights as they are.
          AppPreferences.putBoolean(this, "PREF_DEVICE_ADMINISTRATION_CONFIGURED", true); // remember that device administration is configured
          if (!DeviceAdminHelper.isDeviceAdminActive(this))
          {
            DeviceAdminHelper.requestDeviceAdmin(this); // only offer to configure admin rights if lostDevice is turned on
          }
        }
      }
      else
      {
        boolean newPrefValue = !AppPreferences.getBooleanOrDefault(this, "PREF_LOST_DEVICE_WATCH_SIMCARD");
        AppPreferences.putBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", newPrefValue);
        // The card in the device when the watch goes on is stored as the owner's.
        new LostDeviceLockdown().checkSimCard(this);
      }
      // Reloads the badge and toggles so they match the preference just written.
      refreshUi();
    }
    else
    {
      // The user is prompted again with the same request code, so a later correct password still
      // flips the same setting.
      Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
      //ask for password again so they can get it right next time
      PasswordVerifyTask.verifyPassword(NewLdpActivity.this, true, false,requestCode);
    }
  }

}
