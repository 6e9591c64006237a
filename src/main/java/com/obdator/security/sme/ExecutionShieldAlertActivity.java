/*
 * Shows a blocking alert for an installed app that MalwareAppStore matches, with the package name
 * passed as an intent extra. populateAlert looks the package up, colors the screen by threat
 * category, reports the detection once per new package and fills the status views inherited from
 * StatusActivity. Quarantine hands the package to NewAvProtectionActivity, Ignore records it in
 * one of two ignore stores depending on the checkbox, and both then close the alert. Back does
 * nothing, so in this class only those buttons and a failed lookup finish it.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.IgnoreList;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.MalwareAppStore;
import com.obdator.security.logging.Logger;

import java.util.ArrayList;

public class ExecutionShieldAlertActivity extends StatusActivity {

	/**
	 * Package shown most recently; populateAlert compares against it to avoid reporting the same
	 * package twice, and both listeners act on it.
	 */
	private String packageName;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The ignore listener is attached here and in onResume, while populateAlert attaches the
        // quarantine listener itself.
        buttons[1].setOnClickListener(ignoreListener);
        populateAlert();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	buttons[1].setOnClickListener(ignoreListener);
    	// onResume always follows onCreate, so on first launch populateAlert runs twice and the
    	// packageName comparison keeps the second run from reporting again.
    	populateAlert();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the onResume that follows read the new packageName
        // extra.
        setIntent(intent);
    }
    
    @Override
    protected int getStatusLineCount() {
        // populateAlert uses statusLines 0 and 1, buttons 0 and 1 and checkboxes 0, matching these
        // counts.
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
	
	private View.OnClickListener quarantineListener = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.info("WebrootSecurity", "User selected Quarantine option for ES");
			
	    	ArrayList<String> packageArray = new ArrayList<String>();
	    	packageArray.add(packageName);
	    	
	    	Intent quarantineIntent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
	    	// One package and an empty file list go with action 2; the list holds only the package
	    	// on screen.
	    	quarantineIntent.putExtra("action", 2);
	    	quarantineIntent.putExtra("packagesToQuarantine", packageArray);
	    	quarantineIntent.putExtra("filesToQuarantine", new ArrayList<String>());
	    	startActivity(quarantineIntent);
	    	finish();
		}
    };
		
	private View.OnClickListener ignoreListener = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.info("WebrootSecurity", "User selected Ignore option for ES");
			
			// Looked up again at click time; if there is no longer a match nothing is recorded,
			// but the alert still closes.
			InstalledAppItem badApp = MalwareAppStore.getAppMatchByPackage(ExecutionShieldAlertActivity.this, packageName);
			if (badApp != null) {
				// Checked: ignoreItem plus a portal report with the category, which requires the
				// match to have metadata. Unchecked: only the package name goes to IgnoreList.
				if (checkboxes[0].isChecked()) {
					IgnoreListManager.ignoreItem(getApplicationContext(), badApp);
					PortalActivityReporter.reportMalwareFoundWithCategory(getApplicationContext(), badApp, badApp.getDefMetadata(ExecutionShieldAlertActivity.this).getCategory());
				} else {
					IgnoreList.addToIgnoreList(getApplicationContext(), badApp.getPackageName());
				}
			}

	    	finish();
		}
    };
    
    @Override
	public void onBackPressed() {
    	// do not allow the execution shield to be cancelled
	}

    private void populateAlert() {
    	Intent myIntent = getIntent();
    	// The intent must carry extras with a packageName key or this throws; no match closes the
    	// alert before any view is changed.
    	InstalledAppItem badApp = MalwareAppStore.getAppMatchByPackage(this, myIntent.getExtras().getString("packageName"));
    	if (badApp == null) {
    		finish();
    		return;
    	}

    	// Set the status icon to PUA or Threat, depending on the threat category
        DefinitionCategoryEnum category = badApp.getDefMetadata(this).getCategory();
        // PUA and PUAAdSDK get the yellow icon and gray background, every other category red.
        if (category == DefinitionCategoryEnum.PUA ||
        	category == DefinitionCategoryEnum.PUAAdSDK) {
        	statusImage.setImageResource(R.drawable.statusyellow);
        	getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
        } else {
        	statusImage.setImageResource(R.drawable.statusred);
        	getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
        }
    	
    	String pkgName = myIntent.getExtras().getString("packageName");
    	String displayName = myIntent.getExtras().getString("packageDisplayName");
    	
    	// Case-insensitive match against the previous package: the first call (field still null)
    	// or a new package reports, a repeat only logs.
    	if (packageName != null && packageName.equalsIgnoreCase(pkgName)) {
	    	
	    	// Don't log the activity if the package hasn't changed
	    	Logger.debug("WebrootSecurity", "Not submitting add-activity for execution shield detection as package name was null or matched previous: " + packageName);
	    } else {
	    	// Report this as an activity
	    	PortalActivityReporter.addInstalledAppActivity(getApplicationContext(), displayName, pkgName, category);
	    }
    	
    	packageName = pkgName;
    	
		statusText.setText(R.string.alert_execution_shield_status);
		statusLines[0].setText(R.string.alert_execution_shield_line1);
		
		statusLines[1].setVisibility(View.GONE);

		buttons[0].setText(R.string.alert_execution_shield_button1);
		buttons[0].setOnClickListener(quarantineListener);
		buttons[0].setVisibility(View.VISIBLE);
		
		buttons[1].setText(R.string.alert_execution_shield_button2);
		buttons[1].setVisibility(View.VISIBLE);

		checkboxes[0].setText(R.string.alert_execution_shield_checkbox1);
		checkboxes[0].setVisibility(View.VISIBLE);
		checkboxes[0].setChecked(false);
		
		// Show the threat details box
		((TableRow)findViewById(R.id.exThreatDetailsRow)).setVisibility(View.VISIBLE);
		CustomLayouts.ThreatDetailsBox box = (CustomLayouts.ThreatDetailsBox) findViewById(R.id.exThreatDetailsBox);
		box.setDetails(displayName, badApp.getDefMetadata(this).getName(), ThreatDetailActivity.getCategoryName(this, category), ThreatDetailActivity.getCategoryDescription(this, category), arrowClickListener);
		
		// A second lookup, now through the field, which equals pkgName at this point; no match
		// closes the alert.
		if (MalwareAppStore.getAppMatchByPackage(this, packageName) == null) finish();
    }
}
