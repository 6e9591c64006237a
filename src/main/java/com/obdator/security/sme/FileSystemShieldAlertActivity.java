/*
 * Shows an alert for files that scanning matched against definitions, in one of two layouts: a
 * summary built from counts of threats and potentially unwanted items, or a details box for a
 * single stored file match. onCreate reads the path and the optional list of matches from the
 * intent extras, and showAlert then fills the status lines, buttons and checkbox inherited from
 * StatusActivity. Ignore can put every listed match on the ignore list and report it, then resets
 * alerts and closes the screen. Quarantine hands the whole path list to NewAvProtectionActivity,
 * and View results opens that screen with no list. Back presses are swallowed, and of the buttons
 * only Ignore finishes this screen.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.security.logging.Logger;

import java.util.ArrayList;

public class FileSystemShieldAlertActivity extends StatusActivity {
    /**
     * Static, so one list is shared by every instance of this alert in the process.
     */
    static ArrayList<MalwareFoundItem> foundItems = new ArrayList<MalwareFoundItem>();
    /**
     * Stays empty until onCreate reads the "path" extra, which showAlert then uses to look up the
     * stored match.
     */
    private String path = "";
    /**
     * Set only by the single-file layout, from the stored match, and shown in the details box.
     */
    private String filePath;
    /**
     * These are the paths that Ignore and Quarantine act on; onActivityResult consumes them from
     * the head.
     */
    private ArrayList<String> filePaths;
    private CustomLayouts.ThreatDetailsBox threatDetailsBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must be non-null and carry "path". When "matches" is absent, filePaths holds
        // only path, so Ignore and Quarantine act on that file.
        path = getIntent().getExtras().getString("path");
        filePaths = getIntent().getExtras().getStringArrayList("matches");
        if (filePaths == null) {
            filePaths = new ArrayList<String>();
            filePaths.add(path);
        }
        // This has to run after filePaths is settled, because showAlert picks its layout from the
        // size of that list.
        showAlert();
    }

    /**
     * Each result removes the head of filePaths and opens another alert for that path with the
     * same request code, so the chain stops once the list is empty. The new alert gets only
     * "path", so its own filePaths holds only that path and it shows the single-file layout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // recursive call until we've handled all threats, then exit
        if (filePaths != null && filePaths.size() > 0) {
            // remove the head
            String fPath = filePaths.remove(0);
            // create the intent
            Intent i = new Intent(this, FileSystemShieldAlertActivity.class);
            i.putExtra("path", fPath);
            // The new alert's result comes back to this same instance, so each round trip pops one
            // more path from this instance's list.
            this.startActivityForResult(i, requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * These counts are reported to StatusActivity; showAlert fills statusLines 0 and 1 and
     * checkboxes 0.
     */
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

    /**
     * Back is swallowed, so the user has to leave through one of the buttons.
     */
    @Override
    public void onBackPressed() {}

    /**
     * The stored match for path is looked up up front, but only the single-file branch uses it.
     */
    private void showAlert() {
        MalwareFoundItemFile file = MalwareFileStore.getFileMatchByPath(this, path);

        // start with the red threat status
        statusImage.setImageResource(R.drawable.statusred);
        getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);

        // The summary layout is used when filePaths has zero entries or two or more. Exactly one
        // entry falls to the single-file layout, which needs a stored match.
        // With neither, only the red status is set.
        if (filePaths != null && filePaths.size() != 1) {
            int ithreat = SecurityStatusChecker.countNonPuaApps(getApplicationContext());
            int pua = SecurityStatusChecker.countPuaApps(getApplicationContext());
            int total = ithreat + pua;

            // Yellow is shown only when nothing but potentially unwanted items was counted; for
            // example, 0 and 2 give yellow and the plain line-1 text with a total of 2.
            if (ithreat == 0 && pua > 0) {
                statusImage.setImageResource(R.drawable.statusyellow);
                getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
            }

            this.statusText.setText(R.string.alert_file_shield_status);

            Resources res = getResources();
            if (ithreat > 0) {
                this.statusLines[0].setText(String.format(
                        res.getString(R.string.alert_file_shield_line1_threat), total));
            } else {
                this.statusLines[0].setText(String.format(res.getString(R.string.alert_file_shield_line1),
                        total));
            }

            this.statusLines[1].setVisibility(View.GONE);
            // In this layout, button 1 views results, button 0 quarantines and button 2 ignores.
            this.buttons[1].setText(R.string.alert_file_shield_button_view_results);
            this.buttons[1].setVisibility(View.VISIBLE);
            this.buttons[1].setOnClickListener(viewResultsListener);
            this.buttons[0].setText(R.string.alert_file_shield_button1);
            this.buttons[0].setVisibility(View.VISIBLE);
            this.buttons[0].setOnClickListener(quarantineListener);
            this.buttons[2].setText(R.string.alert_file_shield_button2);
            this.buttons[2].setVisibility(View.VISIBLE);
            this.buttons[2].setOnClickListener(ignoreListener);
            this.checkboxes[0].setText(R.string.alert_file_shield_checkbox1);
            // The checkbox starts unticked each time, so Ignore adds to the ignore list only when
            // the user ticks it.
            this.checkboxes[0].setChecked(false);
            this.checkboxes[0].setVisibility(View.VISIBLE);
        } else if (file != null) {
            filePath = file.getFilePath();
            // The match is expected to carry definition metadata, which supplies both the category
            // here and the name below.
            DefinitionCategoryEnum category = file.getDefMetadata(this).getCategory();

            // PUA
            if (category == DefinitionCategoryEnum.PUA || category == DefinitionCategoryEnum.PUAAdSDK) {
                statusImage.setImageResource(R.drawable.statusyellow);
                getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
                this.statusLines[0].setText(R.string.alert_file_shield_line1_single);
            } else {
                this.statusLines[0].setText(R.string.alert_file_shield_line1_single_threat);
            }

            // This reveals the details row, which the summary layout leaves untouched.
            TableRow tro = (TableRow) findViewById(R.id.exThreatDetailsRow);
            tro.setVisibility(View.VISIBLE);

            threatDetailsBox = (CustomLayouts.ThreatDetailsBox) findViewById(R.id.exThreatDetailsBox);
            // The details box receives the file path, the definition name, and the category name
            // and description, and expandListener toggles its extra section.
            threatDetailsBox.setDetails(filePath, file.getDefMetadata(this).getName(), ThreatDetailActivity
                    .getCategoryName(getApplicationContext(), category), ThreatDetailActivity.getCategoryDescription(
                    getApplicationContext(), category), expandListener);

            this.statusText.setText(R.string.alert_file_shield_status);
            this.statusLines[1].setVisibility(View.GONE);
            // In this layout, button 0 quarantines and button 1 ignores.
            this.buttons[0].setText(R.string.alert_file_shield_button1_single);
            this.buttons[0].setVisibility(View.VISIBLE);
            this.buttons[0].setOnClickListener(quarantineListener);
            this.buttons[1].setText(R.string.alert_file_shield_button2);
            this.buttons[1].setVisibility(View.VISIBLE);
            this.buttons[1].setOnClickListener(ignoreListener);
            this.checkboxes[0].setText(R.string.alert_file_shield_checkbox1_single);
            this.checkboxes[0].setChecked(false);
            this.checkboxes[0].setVisibility(View.VISIBLE);
        }
    }

    // click listener for ignore files (could be multiple files)
    private View.OnClickListener ignoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This runs whether or not the box is ticked: without the tick nothing is ignored, yet
            // alerts are still reset and the screen still closes.
            Logger.info("WebrootSecurity", "User selected Ignore option for FS");

            // ignore these paths (add them to the ignore list)
            if (checkboxes[0].isChecked()) {
                // Each path is looked up again, and paths with no stored match are skipped; each
                // match found is both ignored and reported with its category.
                for (String fPath : filePaths) {
                    MalwareFoundItemFile file = MalwareFileStore.getFileMatchByPath(
                            FileSystemShieldAlertActivity.this, fPath);
                    if (file != null) {
                        // put into the ignore list
                        IgnoreListManager.ignoreItem(getApplicationContext(), file);
                        PortalActivityReporter.reportMalwareFoundWithCategory(FileSystemShieldAlertActivity.this, file, file
                                .getDefMetadata(FileSystemShieldAlertActivity.this).getCategory());
                    }
                }
            }
            // reset all the alerts
            StatusNotifications.resetAndUpdateAlerts(FileSystemShieldAlertActivity.this, false);
            // finish
            FileSystemShieldAlertActivity.this.finish();
        }
    };

    // open the AV protection screen to quarantine the matched files
    private View.OnClickListener quarantineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.info("WebrootSecurity", "User selected Quarantine option for FS");
            // The list can be empty here, either because "matches" arrived empty or because
            // onActivityResult removed entries; in that case the click does nothing.
            if (filePaths != null && filePaths.size() > 0) {
                Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
                // action 2: quarantine the listed items
                intent.putExtra("action", 2);

                // The package list is sent empty because this alert only quarantines files, but
                // the key is still supplied.
                ArrayList<String> emptyList = new ArrayList<String>();
                intent.putExtra("packagesToQuarantine", emptyList);
                intent.putExtra("filesToQuarantine", filePaths);

                // This alert is not finished here, so it stays behind the protection screen.
                startActivity(intent);
            }
        }
    };

    /**
     * This listener is wired only in the summary layout, and it opens the protection screen with
     * action 3 and no list.
     */
    private View.OnClickListener viewResultsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.info("WebrootSecurity", "User selected Quarantine option for FS");
            Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
            // action 3: view the scan results
            intent.putExtra("action", 3);
            startActivity(intent);
        }
    };

    // click listener to expand the "threat details" box
    private View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView arrow = (ImageView) FileSystemShieldAlertActivity.this.findViewById(R.id.exArrow);
            LinearLayout detailsBox = (LinearLayout) FileSystemShieldAlertActivity.this
                    .findViewById(R.id.exDetailsBox);

            // The arrow and the section are looked up on each click; a hidden section becomes
            // visible with arrow_up, and a visible one is hidden again with arrow_down.
            if (detailsBox.getVisibility() == View.GONE) {
                detailsBox.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.arrow_up);
            } else {
                detailsBox.setVisibility(View.GONE);
                arrow.setImageResource(R.drawable.arrow_down);
            }
        }
    };
}
