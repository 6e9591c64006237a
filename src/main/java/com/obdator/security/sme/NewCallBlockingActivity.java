/*
 * Settings screen for call and SMS blocking that binds its toggle boxes to boolean preferences.
 * setupToggleBoxes wires each box's toggle and click listener once, choosing texts and visible
 * boxes from phone capability and SecurityStatusChecker.isHostMatched. refreshUi then re-reads the
 * stored values on every resume and after any click that changed a value. Each listener writes its
 * toggle's checked state with AppPreferences.putBooleanIfChanged and refreshes only when the
 * stored value differed. The button bar links to the block list and block log screens and to help
 * text that matches the device type.
 */
package com.obdator.security.sme;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

public class NewCallBlockingActivity extends SecureActivity {

  private ToggleButton blockCallsToggle = null;
  private ToggleButton blockUnknownToggle = null;
  private ToggleButton blockMaliciousToggle = null;
  /**
   * Stays null on phone-capable devices, where its box is hidden, which is why refreshUi checks
   * it.
   */
  private ToggleButton detectSmsToggle = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_call_blocking_main);

    setupBreadCrumbs();
    // This must run before onResume, because refreshUi dereferences the toggles it assigns.
    setupToggleBoxes();
    setupButtonBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshUi();
  }

  /* UI UPDATES */

  private void refreshUi() {
    // The status band is reset on every refresh, not only at creation.
    setupStatusBand();

    blockCallsToggle.setChecked(AppPreferences.getBooleanOrDefault(this,
        "PREF_CALL_BLOCKING_ENABLED"));

    blockUnknownToggle.setChecked(AppPreferences.getBooleanOrDefault(this,
        "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"));

    blockMaliciousToggle.setChecked(AppPreferences.getBooleanOrDefault(this,
        "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS"));

    if (detectSmsToggle != null) {
      detectSmsToggle.setChecked(AppPreferences.getBooleanOrDefault(this,
          "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS"));
    }
  }

  private void setupBreadCrumbs() {
    CustomLayouts.BreadCrumbs breadCrumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.ctbTopBand);

    breadCrumb.setNavigationFromResources(R.string.smsblocking_bread_crumb, R.drawable.ic_menu_back,
        createFinishListener());
  }

  private void setupStatusBand() {
    CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) this
        .findViewById(R.id.ctbStatusBand);

    statusBand.setStatusText(R.drawable.statusinfo, R.string.smsblocking_title, null);
  }

  private void setupToggleBoxes() {

    // Used as given: when true, the malicious-links toggle is disabled and its box shows the admin
    // description.
    boolean isAdminOnly = SecurityStatusChecker.isHostMatched(this);
    boolean isPhoneCapable = PhoneNumbers.isPhoneCapable(this);

    /* Call and SMS Blocking Enabled/Disable box */

    CustomLayouts.ToggleBox toggleBox = (CustomLayouts.ToggleBox) this
        .findViewById(R.id.ctbBlockSpecifiedBox);

    // Every toggle box holds a child with the same id tbToggleButton, so the lookup runs on the
    // box, not on the activity, to get that box's own button.
    blockCallsToggle = (ToggleButton) toggleBox
        .findViewById(R.id.tbToggleButton);

    blockCallsToggle.setEnabled(true);

    toggleBox.setContentFromResources(isPhoneCapable
        ? R.string.smsblocking_caller_blocking_box_title
        : R.string.smsblocking_caller_only_blocking_box_title,
        isPhoneCapable
            ? R.string.smsblocking_caller_blocking_box_detail
            : R.string.smsblocking_caller_only_blocking_box_detail,
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Stores the toggle's current checked state; refreshUi runs only when the stored value
            // differed, so a click that leaves the value unchanged does not redraw the screen.
            boolean preferenceChanged = AppPreferences.putBooleanIfChanged(
                getApplicationContext(),
                "PREF_CALL_BLOCKING_ENABLED",
                blockCallsToggle.isChecked());

            if (preferenceChanged) {
              refreshUi();
            }
          }
        });
    /* Checkbox for SMS based detection from blocked callers*/
    CustomLayouts.ToggleBox smsToggleBox = (CustomLayouts.ToggleBox) this
        .findViewById(R.id.ctbDetectSmsSpecifiedBox);

    // The SMS-detection box appears only when the device is not phone capable; the other boxes
    // switch their texts on the same flag.
    if (!isPhoneCapable) {
      detectSmsToggle = (ToggleButton) smsToggleBox
          .findViewById(R.id.tbToggleButton);
      smsToggleBox.setContentFromResources(R.string.sms_detection_from_blocked_caller_title,
          R.string.sms_detection_from_blocked_caller_detail,
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              boolean preferenceChanged = AppPreferences.putBooleanIfChanged(
                  getApplicationContext(), "PREF_DETECT_SMS_FROM_BLOCKED_NUMBERS",
                  detectSmsToggle.isChecked());

              if (preferenceChanged) {
                refreshUi();
              }
            }
          });
    } else {

      /* If phone capable, hide the detect SMS block box */
      smsToggleBox.setVisibility(View.GONE);
    }
    /* Block Unknown Number Box */

    toggleBox = (CustomLayouts.ToggleBox) this
        .findViewById(R.id.ctbBlockUnidentifiedBox);

    // Reuses the toggleBox variable for the next box; each listener reads its own toggle field,
    // not toggleBox, so reassigning it does not affect earlier listeners.
    blockUnknownToggle = (ToggleButton) toggleBox
        .findViewById(R.id.tbToggleButton);

    blockUnknownToggle.setEnabled(true);

    toggleBox.setContentFromResources(
        R.string.smsblocking_block_unidentified_box_title,
        isPhoneCapable
            ? R.string.smsblocking_block_unidentified_box_detail
            : R.string.smsblocking_block_caller_unidentified_box_detail,
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            boolean preferenceChanged = AppPreferences.putBooleanIfChanged(
                getApplicationContext(),
                "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS",
                blockUnknownToggle.isChecked());

            if (preferenceChanged) {
              refreshUi();
            }
          }
        });

    /* Block Malicious SMS Box */

    toggleBox = (CustomLayouts.ToggleBox) this
        .findViewById(R.id.ctbBlockMaliciousSmsBox);

    blockMaliciousToggle = (ToggleButton) toggleBox
        .findViewById(R.id.tbToggleButton);

    // This toggle is the only one that can be disabled. It still reflects the stored preference in
    // refreshUi.
    blockMaliciousToggle.setEnabled(!isAdminOnly);

    toggleBox.setContentFromResources(R.string.smsblocking_block_malicious_sms_links,
        isAdminOnly
            ? R.string.preferences_block_malicious_sms_links_description_admin
            : R.string.smsblocking_block_malicious_sms_links_description,
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            boolean preferenceChanged = AppPreferences.putBooleanIfChanged(
                getApplicationContext(),
                "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS",
                blockMaliciousToggle.isChecked());

            if (preferenceChanged) {
              refreshUi();
            }
          }
        });
  }

  private void setupButtonBar() {
    // Queried again here, separately from setupToggleBoxes, to pick help texts for phone or
    // SMS-only devices.
    boolean isPhoneCapable = PhoneNumbers.isPhoneCapable(this);

    CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) this
        .findViewById(R.id.ctbButtonBar);

    buttonBar.setButton(1, R.string.smsblocking_btn_list, createActivityListener(CallBlockListActivity.class));
    buttonBar.setButton(2, R.string.smsblocking_btn_log, createActivityListener(BlockLogActivity.class));

    // Slot 3 stays blank with label 0 and no listener.
    buttonBar.setButton(3, 0, null);

    buttonBar.setButton(4, R.string.smsblocking_btn_help,
        createEulaListener(this, isPhoneCapable ? R.string.call_blocking_settings_how_does_this_work_again_title
                : R.string.call_blocking_sms_settings_how_does_this_work_again_title,
            isPhoneCapable ? R.string.call_blocking_settings_how_does_this_work_again
                : R.string.call_blocking_sms_settings_how_does_this_work_again));

  }
}
