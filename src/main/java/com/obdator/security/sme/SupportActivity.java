/*
 * A support screen whose buttons clear stored scan and license data, edit the license server,
 * portal host and device id, toggle device administration and portal HTTPS, and clear the app
 * password. onCreate attaches one click listener to each button of the support layout. Three of
 * these open text-entry dialogs whose OK button writes the typed text back through LicenseManager
 * or MobilePortal, and one picks an environment host from a resource array. The static
 * httpsEnabled flag mirrors MobilePortal.isUsingSsl: onCreate reads it, and setHttpsToggleState
 * writes the setting, reads it back and relabels the button.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFileStore;
import com.obdator.security.sme.admin.SettingsActivity;

public class SupportActivity extends SecureActivity {

	/**
	 * Static, so it is shared by every instance of this screen and outlives any one of them. It is
	 * refreshed from MobilePortal in onCreate and after every toggle.
	 */
	protected static boolean httpsEnabled = false;
	/**
	 * Kept as a field because both its own click listener and the environment dialog relabel it.
	 */
	private Button httpsToggleButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.support);
		// Must follow setContentView, because findViewById for the top band returns null before a
		// layout is set.
		this.setupBreadCrumbs();

        ((Button)findViewById(R.id.supportResetLastScan)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored app and file matches, then zeroes the last-scan time and both
                // threat counters. A last_scan of 0 is also what makes AlarmScheduler start the
                // hourly alarm from the current time.
                MalwareAppStore.clearAppMatches(SupportActivity.this);
                MalwareFileStore.clearFileMatches(SupportActivity.this);
                AppPreferences.putLong(getApplicationContext(), "last_scan", 0L);
                AppPreferences.putInt(getApplicationContext(), "CURRENT_APP_THREAT_COUNT", 0);
                AppPreferences.putInt(getApplicationContext(), "CURRENT_FILE_THREAT_COUNT", 0);

                Toast.makeText(SupportActivity.this, R.string.support_last_scan_cleared, Toast.LENGTH_LONG).show();

            }
        });

        ((Button)findViewById(R.id.supportResetLicenseInfo)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LicenseManager.clearLicenseInfo(SupportActivity.this);
                Toast.makeText(SupportActivity.this, R.string.support_license_info_reset, Toast.LENGTH_LONG).show();
            }
        });

        ((Button)findViewById(R.id.supportSetLicenseServerHost)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseServerDialog();
            }
        });

        ((Button)findViewById(R.id.supportSetMobilePortal)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMobilePortalDialog();
            }
        });

        ((Button)findViewById(R.id.supportRemoveAllAlerts)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the portal call is caught and dropped, and no toast is shown
                // either way.
                try {
                    MobilePortal.removeAllAlerts(getApplicationContext());
                } catch (Exception e) {
                }
            }
        });

        ((Button)findViewById(R.id.supportResetDeviceID)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LicenseManager.isCloudScanEnabled(SupportActivity.this);
                Toast.makeText(SupportActivity.this, R.string.support_device_id_reset, Toast.LENGTH_LONG).show();
            }
        });

        ((Button)findViewById(R.id.supportSetDeviceID)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceIdDialog();
            }
        });

        ((Button)findViewById(R.id.supportToggleDeviceAdmin)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Chooses by the current state: an active admin is removed, otherwise the system
                // request to enable it is started.
                if (DeviceAdminHelper.isDeviceAdminActive(getApplicationContext())) {
                    DeviceAdminHelper.removeDeviceAdmin(SupportActivity.this);
                } else {
                    DeviceAdminHelper.requestDeviceAdmin(SupportActivity.this);
                }
            }
        });

		// initial state for SSL setting
		httpsToggleButton = ((Button)findViewById(R.id.supportTogglePortalHTTPS));
		// The button label names the opposite of the stored state, that is, the action a tap would
		// perform.
		httpsEnabled = MobilePortal.isUsingSsl(this);
		
		if (httpsEnabled) {
			httpsToggleButton.setText(getString(R.string.support_toggle_portal_https_off));
		} else {
			httpsToggleButton.setText(getString(R.string.support_toggle_portal_https_on));
		}
		
		httpsToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the inverse of the cached flag. setHttpsToggleState then reads the
                // setting back, so the flag follows what MobilePortal stored rather than what was
                // requested.
                setHttpsToggleState(httpsToggleButton, !httpsEnabled);
            }
        });

        ((Button) findViewById(R.id.clearApplicationPassword)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.clearCredentials(SupportActivity.this);
            }
        });

        ((Button)findViewById(R.id.supportToggleEnvironment)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnvironmentDialog();
            }
        });
	}

    private void showLicenseServerDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        // setWidth takes pixels, so the field's apparent size varies with screen density.
        input.setWidth(300);

        input.setHint(getString(R.string.support_license_server_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setText(LicenseManager.clearLicense(this));

        alert.setView(input);
        alert.setTitle(getString(R.string.support_license_server_title));

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();

                LicenseManager.setUsername(SupportActivity.this, value);

                Toast.makeText(SupportActivity.this, getString(R.string.support_license_server_toast), Toast.LENGTH_LONG).show();
            }
        });

        // A neutral button with no listener; tapping it only closes the dialog.
        alert.setNeutralButton(getString(R.string.cancel), null);
        alert.show();
    }
	
	private void showMobilePortalDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setWidth(300);

        input.setHint(getString(R.string.support_mobile_portal_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setText(MobilePortal.getHost(getApplicationContext()));

        alert.setView(input);
        alert.setTitle(getString(R.string.support_mobile_portal_title));

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                    
            	String value = input.getText().toString();
                    
            	// The typed text is stored as the portal host unchanged, without trimming or
            	// checks.
            	MobilePortal.setHost(getApplicationContext(), value);
                    
            	Toast.makeText(SupportActivity.this, getString(R.string.support_mobile_portal_toast), Toast.LENGTH_LONG).show();
            }
        });

        // An empty listener, so tapping Cancel only closes the dialog, like passing null.
        alert.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    private void showDeviceIdDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setWidth(300);

        input.setHint(getString(R.string.support_device_id_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setText(LicenseManager.isSdkLicensed(this));

        alert.setView(input);
        alert.setTitle(getString(R.string.support_device_id_title));

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();

                LicenseManager.setDeviceId(SupportActivity.this, value);

                Toast.makeText(SupportActivity.this, getString(R.string.support_device_id_toast), Toast.LENGTH_LONG).show();
            }
        });

        alert.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    private void showEnvironmentDialog() {
        // Item order in R.array.environments matters: indexes 0 and 1 switch HTTPS off and every
        // later index switches it on. Example: choosing the third entry (index 2) stores that host
        // and enables SSL.
        final String[] environments = getResources().getStringArray(R.array.environments);

        new AlertDialog.Builder(this)
            .setItems(environments, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MobilePortal.setHost(getApplicationContext(), environments[which]);
                    if (which < 2)
                        setHttpsToggleState(httpsToggleButton, false);
                    else
                        setHttpsToggleState(httpsToggleButton, true);
                }
            })
            .show();
    }
	
	/**
	 * Everything is in one try block, so if setUsingSsl throws, the flag and the label keep their
	 * old values and nothing is reported.
	 */
	private void setHttpsToggleState(Button buttonToChange, boolean https) {
		
		try {
			MobilePortal.setUsingSsl(this, https);
			// Read back instead of assigning https, so the flag shows what was actually stored.
			SupportActivity.httpsEnabled = MobilePortal.isUsingSsl(this);
		
			if (SupportActivity.httpsEnabled) {
				buttonToChange.setText(getString(R.string.support_toggle_portal_https_off));
			} else {
				buttonToChange.setText(getString(R.string.support_toggle_portal_https_on));
			}
		} catch (Exception e) {
		}
	}

	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs breadCrumbs = (CustomLayouts.BreadCrumbs)findViewById(R.id.topBand);
		breadCrumbs.setNavigationFromResources(R.string.support_title, R.drawable.ic_menu_back, createFinishListener());
	}
}
