/*
 * Shows how many apps the last audit flagged in each of four permission categories, plus a battery
 * count. Each category with a non-zero count gets a button leading to a detail list. Counts come
 * from AppPreferences and BatteryStats on every resume, so a scan finished while this screen was
 * in the background shows up on return. Each button opens PrivacyAuditSubitemsActivity with an
 * extra naming its category.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NewAppInspectorReviewActivity extends SecureActivity {

  private Button accessMessagesButton;
  private Button costMoneyButton;
  private Button identityButton;
  private Button locationButton;
  private Button batteryButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_app_inspector_review);

    setupBreadCrumbs();
    setupButtonBar();

    this.setupStatusBand();

    this.accessMessagesButton = (Button) this.findViewById(R.id.canAccessMessagesDetailsArrow);
    this.costMoneyButton = (Button) this.findViewById(R.id.canCostYouMoneyDetailsArrow);
    this.identityButton = (Button) this.findViewById(R.id.canReadIdentityInfoDetailsArrow);
    this.locationButton = (Button) this.findViewById(R.id.canTrackYourLocationDetailsArrow);
    this.batteryButton = (Button) this.findViewById(R.id.batteryInfoDetailsArrow);


    // The five listeners differ only in the value put under PREF_SETTINGS_AUDIT_SUBITEM_TYPE;
    // changing a key or value changes what the detail screen receives.
    accessMessagesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);

        intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE",
            "PREF_SETTINGS_AUDIT_KEEP_MESSAGES");

        startActivity(intent);
      }

    });

    costMoneyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);

        intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE",
            "PREF_SETTINGS_AUDIT_KEEP_MONEY");

        startActivity(intent);
      }

    });

    identityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);

        intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE",
            "PREF_SETTINGS_AUDIT_KEEP_IDENTITY");

        startActivity(intent);
      }

    });

    locationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);

        intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE",
            "PREF_SETTINGS_AUDIT_KEEP_LOCATION");

        startActivity(intent);
      }

    });

    batteryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);

        intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE",
            "PREF_SETTINGS_AUDIT_KEEP_BATTERY");

        startActivity(intent);
      }

    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Counts are read here rather than in onCreate, so returning from a detail screen or a new
    // scan shows fresh numbers.
    showAuditCounts();
  }

  /* UI UPDATES */

  private void setCountText(int controlID, int itemCount) {
    TextView textView = (TextView) this.findViewById(controlID);

    textView.setText(String.valueOf(itemCount));
    // Zero shows in black and anything above zero in red; a count of 3 displays "3" in red.
    textView.setTextColor((itemCount > 0) ? Color.RED : Color.BLACK);
  }

  private void showAuditCounts() {

    int countMessages = AppPreferences.getAuditCountMessages(this);
    int countMoney = AppPreferences.getAuditCountMoney(this);
    int countIdentity = AppPreferences.getAuditCountIdentity(this);
    int countLocation = AppPreferences.getAuditCountLocation(this);

    // The battery figure is the size of the list from BatteryStats.getSmallSippers, not a value
    // saved by the audit scan.
    int countBattery = BatteryStats.getSmallSippers().size();

    setCountText(R.id.canAccessMessagesCount, countMessages);
    setCountText(R.id.canCostYouMoneyCount, countMoney);
    setCountText(R.id.canReadIdentityInfoCount, countIdentity);
    setCountText(R.id.canTrackYourLocationCount, countLocation);
    setCountText(R.id.batteryInfoCount, countBattery);

    // INVISIBLE rather than GONE keeps each row's layout unchanged whether or not its arrow shows,
    // while a zero count leaves nothing to open.
    this.accessMessagesButton.setVisibility((countMessages > 0) ? View.VISIBLE : View.INVISIBLE);
    this.costMoneyButton.setVisibility((countMoney > 0) ? View.VISIBLE : View.INVISIBLE);
    this.identityButton.setVisibility((countIdentity > 0) ? View.VISIBLE : View.INVISIBLE);
    this.locationButton.setVisibility((countLocation > 0) ? View.VISIBLE : View.INVISIBLE);
    this.batteryButton.setVisibility((countBattery > 0) ? View.VISIBLE : View.INVISIBLE);
  }

  private void setupBreadCrumbs() {
    CustomLayouts.BreadCrumbs breadCrumb = (CustomLayouts.BreadCrumbs) findViewById(R.id.ainReviewTopBand);

    breadCrumb.setNavigationFromResources(R.string.appinspector_review_title, R.drawable.ic_menu_back,
        createFinishListener());
  }

  private void setupButtonBar() {
    CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) this
        .findViewById(R.id.ainReviewButtonBar);

    // Slots 1 to 3 are blanked with label 0 and no listener; only slot 4 opens the help text.
    buttonBar.setButton(1, 0, null);
    buttonBar.setButton(2, 0, null);
    buttonBar.setButton(3, 0, null);

    buttonBar.setButton(4, R.string.help,
        createEulaListener(this, R.string.privacy_audit_reviewapps_help_title,
            R.string.privacy_audit_reviewapps_help_text));
  }

  private void setupStatusBand() {
    CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) this
        .findViewById(R.id.ainStatusBand);

    statusBand.setStatusFromResource(R.drawable.statusinfo,
        R.string.appinspector_review_status_title,
        R.string.appinspector_review_status_description);

  }
}
