/*
 * Alerts when an installed package matches a definition, shows its details and offers Quarantine
 * or Ignore. showAlert reads the package name and display name from the extras and looks up the
 * stored match; when there is none it closes at once, and otherwise it colors the status by
 * category and fills the details box. Both buttons remove the match from the static foundItems
 * list under a static lock. Ignore also adds the match to the ignore list and reports it when the
 * checkbox is ticked, while Quarantine opens NewAvProtectionActivity with the package. Both
 * buttons finish the screen, and back is ignored.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.security.logging.Logger;

import java.util.ArrayList;

public class InstallShieldAlertActivity extends StatusActivity {
    // shared list of items that are currently on the 'hit list'
    static ArrayList<MalwareFoundItem> foundItems = new ArrayList<MalwareFoundItem>();
    private CustomLayouts.ThreatDetailsBox threatDetailsBox;
    private String packageName;
    private String displayName;
    /**
     * Static, so the lock guards foundItems across every instance of this alert.
     */
    private static Object lock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // install shield ignore goes directly to the ignore list function
        this.buttons[1].setOnClickListener(ignoreListener);
        showAlert();
    }

    @Override
    protected int getStatusLineCount() {
        return 2;
    }

    @Override
    protected int getButtonCount() {
        return 2;
    }

    @Override
    protected int getCheckboxCount() {
        return 1;
    }

    @Override
    public void onBackPressed() {}

    private void showAlert() {
        displayName = getIntent().getExtras().getString("packageDisplayName");
        packageName = getIntent().getExtras().getString("packageName");
        InstalledAppItem i = MalwareAppStore.getAppMatchByPackage(this, packageName);

        // package may have been uninstalled already, so MalwareAppStore would have returned null
        if (i == null) {
            finish();
        } else {

            // Without metadata, the defaults are Unclassified and an empty name, which leads to
            // the red status and a blank definition name.
            DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
            String malwareDefName = "";
            if (i.getDefMetadata(InstallShieldAlertActivity.this) != null) {
                category = i.getDefMetadata(InstallShieldAlertActivity.this).getCategory();
                malwareDefName = i.getDefMetadata(InstallShieldAlertActivity.this).getName();
            }

            if (category == DefinitionCategoryEnum.PUA || category == DefinitionCategoryEnum.PUAAdSDK) {
                statusImage.setImageResource(R.drawable.statusyellow);
                getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
            } else {
                statusImage.setImageResource(R.drawable.statusred);
                getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
            }

            this.statusText.setText(R.string.alert_install_shield_status);
            this.statusLines[0].setText(R.string.alert_install_shield_line1);

            this.statusLines[1].setVisibility(View.GONE);

            TableRow tro = (TableRow) InstallShieldAlertActivity.this.findViewById(R.id.exThreatDetailsRow);
            tro.setVisibility(View.VISIBLE);

            threatDetailsBox = (CustomLayouts.ThreatDetailsBox) findViewById(R.id.exThreatDetailsBox);
            // The details box shows the display name where the file alert shows a path.
            threatDetailsBox.setDetails(displayName, malwareDefName, ThreatDetailActivity.getCategoryName(
                    InstallShieldAlertActivity.this, category), ThreatDetailActivity.getCategoryDescription(
                    InstallShieldAlertActivity.this, category), arrowClickListener);

            this.buttons[0].setText(R.string.alert_install_shield_button1);
            this.buttons[0].setOnClickListener(quarantineListener);
            this.buttons[0].setVisibility(View.VISIBLE);
            this.buttons[1].setText(R.string.alert_install_shield_button2);
            this.buttons[1].setVisibility(View.VISIBLE);
            this.checkboxes[0].setText(R.string.alert_install_shield_checkbox1);
            this.checkboxes[0].setVisibility(View.VISIBLE);
            this.checkboxes[0].setChecked(false);
        }
    }

    // click listener for ignore file
    private View.OnClickListener ignoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.info("WebrootSecurity", "User selected Ignore option for IS");
            InstalledAppItem i = MalwareAppStore.getAppMatchByPackage(
                    InstallShieldAlertActivity.this, packageName);
            if (i != null) {
                // The checkbox controls only ignoring and reporting; removal from foundItems
                // happens whenever a match exists.
                if (checkboxes[0].isChecked()) {
                    // add the package to the ignore list
                    IgnoreListManager.ignoreItem(getApplicationContext(), i);
                    PortalActivityReporter.reportMalwareFound(getApplicationContext(), i);
                }
                synchronized (lock) {
                    // ArrayList.remove drops the first element equal to i by equals, and does
                    // nothing when there is none.
                    foundItems.remove(i);
                }
            }
            InstallShieldAlertActivity.this.finish();
        }
    };

    // open the AV protection screen to quarantine the package
    private View.OnClickListener quarantineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.info("WebrootSecurity", "User selected Quarantine option for IS");
            InstalledAppItem i = MalwareAppStore.getAppMatchByPackage(
                    InstallShieldAlertActivity.this, packageName);
            if (i != null) {
                synchronized (lock) {
                    foundItems.remove(i);
                }
            }

            // Quarantine the App
            ArrayList<String> appList = new ArrayList<String>();
            // The package is queued even when no stored match was found.
            appList.add(packageName);

            Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
            // action 2: quarantine the listed items
            intent.putExtra("action", 2);
            intent.putExtra("packagesToQuarantine", appList);

            ArrayList<String> emptyList = new ArrayList<String>();
            intent.putExtra("filesToQuarantine", emptyList);

            startActivity(intent);

            // Finishing after the start leaves the protection screen in front and closes this
            // alert.
            InstallShieldAlertActivity.this.finish();
        }
    };
}
