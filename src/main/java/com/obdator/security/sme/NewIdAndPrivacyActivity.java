/*
 * Hub screen for identity and privacy features, whose three arrow boxes open the anti-theft, call
 * blocking and app inspector screens. On each resume refreshUi recomputes a Green or Yellow status
 * from two risk counts from SecurityStatusChecker and shows or hides the matching callout badges.
 * It also hides boxes according to build options and to whether the device can place calls.
 * setupArrowBoxes wires all three boxes once, including any that refreshUi later hides.
 */
package com.obdator.security.sme;

import android.os.Bundle;
import android.view.View;

public class NewIdAndPrivacyActivity extends SecureActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_id_and_privacy_main);

    setupBreadCrumbs();
    setupArrowBoxes();
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshUi();
  }

  /* UI UPDATES */

  private void refreshUi() {
    updateStatusBand();

    // When the build option hideFeatureLDP is true the anti-theft box is removed from the layout;
    // false leaves its visibility as it was.
    boolean disableFeatureLDP = BuildOptions.getBooleanOption(this, "hideFeatureLDP");
    if (disableFeatureLDP) {
      View messageView = findViewById(R.id.inpLdpBox);
      messageView.setVisibility(View.GONE);
    }

    // Hiding call and SMS blocking is the only case in this screen that sets the app inspector box
    // to VISIBLE.
    boolean disableFeatureCALLSMS = BuildOptions.getBooleanOption(this, "hideFeatureCallSMSBlock");
    if (disableFeatureCALLSMS) {
      View messageView = findViewById(R.id.inpCallBlockingBox);
      messageView.setVisibility(View.GONE);

      messageView = findViewById(R.id.inpAppInspectorBox);
      messageView.setVisibility(View.VISIBLE);
    }

    // A device that cannot place calls loses the call blocking box and the app inspector badge
    // whatever the build options say.
    if (!PhoneNumbers.isPhoneCapable(this)) {
      View messageView = findViewById(R.id.inpCallBlockingBox);
      messageView.setVisibility(View.GONE);

      messageView = findViewById(R.id.inpAppInspectorCalloutBadge);
      messageView.setVisibility(View.GONE);
    }
  }

  private void setupBreadCrumbs() {
    CustomLayouts.BreadCrumbs breadCrumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.inpTopBand);

    breadCrumb.setNavigationFromResources(R.string.idnprivacy_bread_crumb, R.drawable.ic_menu_home,
        createFinishListener());
  }

  /**
   * Update the device status - changes the main callout status
   * icon and the callout badges from the feature risk counts
   */

  private void updateStatusBand() {
    // Starts at Green and can only be raised to Yellow below; for example, 2 lost-device risks and
    // 0 blocking risks give Yellow, an LDP badge showing "2" and no blocking badge.
    SecurityStatusChecker.StatusLevel status = SecurityStatusChecker.StatusLevel.Green;

    /**
     * Start with LDP
     */

    CustomLayouts.CalloutBadge ldpBadge = (CustomLayouts.CalloutBadge) findViewById(R.id.inpLdpCalloutBadge);

    int ldpRisks = SecurityStatusChecker.getLostDeviceRiskCount(this);

    if (ldpRisks > 0) {
      status = SecurityStatusChecker.StatusLevel.Yellow;

      // Concatenation with an empty string turns the count into badge text.
      ldpBadge.setText("" + ldpRisks);
      ldpBadge.setColor(CalloutButton.CalloutColor.Yellow);
      ldpBadge.setVisibility(View.VISIBLE);
    } else {
      ldpBadge.setVisibility(View.GONE);
    }

    /**
     * Check Call SMS blocking status
     */

    CustomLayouts.CalloutBadge blockingBadge = (CustomLayouts.CalloutBadge) findViewById(R.id.inpCallBlockingCalloutBadge);

    int blockingRisks = SecurityStatusChecker.getUnusedRiskCount(this);

    if (blockingRisks > 0) {
      status = SecurityStatusChecker.StatusLevel.Yellow;

      blockingBadge.setText("" + blockingRisks);
      blockingBadge.setColor(CalloutButton.CalloutColor.Yellow);
      blockingBadge.setVisibility(View.VISIBLE);
    } else {
      blockingBadge.setVisibility(View.GONE);
    }

    CustomLayouts.CalloutBadge appBadge = (CustomLayouts.CalloutBadge) findViewById(R.id.inpAppInspectorCalloutBadge);
    // The app inspector badge is hidden on every refresh; no count is computed for it here.
    appBadge.setVisibility(View.GONE);

    /* Render status from the resolved StatusLevel
     */

    int statusIconResource = R.drawable.statusgreen;
    int statusTextResource = R.string.idnprivacy_status_ok;

    // Only Green and Yellow are assigned above; the Red case maps to the critical icon and text.
    switch (status) {
      case Red:
        statusIconResource = R.drawable.statusred;
        statusTextResource = R.string.idnprivacy_status_critical;
        break;

      case Yellow:
        statusIconResource = R.drawable.statusyellow;
        statusTextResource = R.string.idnprivacy_status_warning;
        break;

      case Green:
        statusIconResource = R.drawable.statusgreen;
        statusTextResource = R.string.idnprivacy_status_ok;
        break;
    }

    CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) this
        .findViewById(R.id.inpStatusBand);

    statusBand.setStatusFromResource(statusIconResource, R.string.idnprivacy_title,
        statusTextResource);

  }

  /**
   * Each box opens its screen through createActivityListener; hiding a box in refreshUi does not
   * remove its listener.
   */
  private void setupArrowBoxes() {

    /* ------------------------------------------------------------------------
     * LDP (anti theft features) details
     * ------------------------------------------------------------------------ */

    CustomLayouts.ArrowBox ldpBox = (CustomLayouts.ArrowBox) this
        .findViewById(R.id.inpLdpBox);

    ldpBox.setContentFromResources(R.string.idnprivacy_ldp_box_title,
        R.string.idnprivacy_ldp_box_detail, createActivityListener(NewLdpActivity.class));

    /* ------------------------------------------------------------------------
     * Call and SMS blocking status
     * ------------------------------------------------------------------------ */

    CustomLayouts.ArrowBox smsBlockingBox = (CustomLayouts.ArrowBox) this
        .findViewById(R.id.inpCallBlockingBox);

    smsBlockingBox.setContentFromResources(R.string.idnprivacy_smsblocking_box_title,
        R.string.idnprivacy_smsblocking_box_detail,
        createActivityListener(NewCallBlockingActivity.class));

    /* ------------------------------------------------------------------------
     * App Inspector details
     * ------------------------------------------------------------------------ */

    CustomLayouts.ArrowBox appInspectorBox = (CustomLayouts.ArrowBox) this
        .findViewById(R.id.inpAppInspectorBox);

    appInspectorBox.setContentFromResources(R.string.idnprivacy_appinspector_box_title,
        R.string.idnprivacy_appinspector_box_detail,
        createActivityListener(NewAppInspectorActivity.class));
  }
}
