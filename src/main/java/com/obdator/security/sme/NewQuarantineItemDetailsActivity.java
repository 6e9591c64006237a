/*
 * Shows one quarantined threat and lets the user restore or delete it. The threat is taken from
 * the static currentItem, which must be set through setCurrentItem before the activity starts.
 * onCreate fills the detail views from the item's definition metadata and wires both buttons. A
 * restore goes from startRestore into Quarantine.startRestore with this activity as the
 * RestoreCallback. For installed apps the restore is first gated on the Unknown Sources setting,
 * and onActivityResult resumes or finishes the flow when the user returns from settings or from
 * the package installer.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineFile;
import com.obdator.engine.RestoreCallback;
import com.obdator.security.logging.Logger;

import java.util.ArrayList;

/**
 * This activity shows details of a quarantined item.
 */
public class NewQuarantineItemDetailsActivity extends ThreatDetailActivity implements RestoreCallback {
	
	// The currently selected quarantined item
	private static QuarantineFile currentItem = null;

    /**
     * onProcessFinished posts afterRestoreRunnable through this handler, so the button and dialog
     * work runs on the handler's thread instead of the caller's.
     */
    private Handler handler = getHandler();

    /**
     * Read by restoreFailedRunnable to fill the failure message, so it must be non-null whenever
     * that runnable runs.
     */
    Exception restoreException;
    /**
     * Set to true once the user has been sent to application settings from this screen.
     * afterRestoreRunnable then asks the user to turn Unknown Sources back off instead of simply
     * finishing.
     */
    boolean returnFromSettings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A file item restores at once. An installed app needs Unknown Sources enabled first; when
		// it is off, checkUnknownSourcesEnabled has already shown its own dialog, and the restore
		// resumes later from onActivityResult.
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentItem is static and stays null when setCurrentItem was never called with
				// an item, so both buttons do nothing in that case.
				if (currentItem != null) {
                    boolean isInstalledApp = currentItem.getMalwareFoundType() == MalwareFoundType.InstalledApp;
                    if (isInstalledApp && !checkUnknownSourcesEnabled()) {
                        // Do nothing - checkUnknownSourcesEnabled will handle prompting user to enable capability
                    } else {
                        startRestore();
                    }
				}
			}
		});
		bottomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentItem != null) {
					// The list screen started this activity for result, so finishing here makes it
					// rebuild its lists without the deleted item.
					Quarantine.removeQuarantineItem(currentItem);
					finish();
				}
			}
		});
		// Configure the button texts
		topButton.setText(getText(R.string.quarantine_restore_item));
		bottomButton.setText(getText(R.string.quarantine_delete_item));
		// Display the name and category of the quarantined item
		if (currentItem != null) {
			TextView aCategoryView = (TextView) findViewById(R.id.threatDetailCategory);
			aCategoryView.setVisibility(View.VISIBLE);
            // Default to "unclassified" if the category lookup throws a NullPointerException.
			try {
				aCategoryView.setText(ThreatDetailActivity.getCategoryName(this, currentItem.refreshDefinitionMetadata(this).getCategory()));
			} catch(NullPointerException e) {
                // The catch fetches the metadata again and substitutes Unclassified when either
                // the metadata or its category is null.
                DefinitionMetadata метаданные = currentItem.refreshDefinitionMetadata(this);
                DefinitionCategoryEnum категория = null;
                if (метаданные != null) {
                    категория = метаданные.getCategory();
                }
				aCategoryView.setText(
                        ThreatDetailActivity.getCategoryName(
                                this,
                                категория == null ? DefinitionCategoryEnum.Unclassified : категория
                        )
                );
			}
			// The metadata is refreshed again for each use in this method instead of being held in
			// a local.
			bindMetadata(this, currentItem.refreshDefinitionMetadata(this));
			// A file is identified by its original path; any other found type shows its display
			// name above its package name on a second line.
			if (currentItem.getMalwareFoundType() == MalwareFoundType.File) {
				subTitleView.setText(currentItem.getOriginalPath());
			} else {
				subTitleView.setText(currentItem.getPackageDisplayName() + "\n" + currentItem.getPackageName());
			}
            // Without an icon the generic file drawable is shown; otherwise the icon is scaled to
            // the details_quarantine_icon dimension.
            if (currentItem.getIcon() != null) {
                iconView.setImageDrawable(ThreatUiHelper.scaleIcon(this, currentItem.getIcon(), (int)getResources().getDimension(R.dimen.details_quarantine_icon)));
            } else {
                iconView.setImageResource(R.drawable.file);
            }
		}
		setupBreadCrumbs();
        // Only the presence of the "restore" extra matters, not its value. It triggers the same
        // Unknown Sources gate as the restore button.
        boolean autoRestore = getIntent().hasExtra("restore");
        if (autoRestore && currentItem != null) {
            boolean isInstalledApp = currentItem.getMalwareFoundType() == MalwareFoundType.InstalledApp;
            if (!isInstalledApp || checkUnknownSourcesEnabled()) {
                startRestore();
            }
        }
	}

	private void setupBreadCrumbs(){
		// Breadcrumb
        CustomLayouts.BreadCrumbs anActionBar = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatDetailTopBand);
        anActionBar.setNavigationFromResources(
                R.string.item_details_title,
                R.drawable.ic_menu_back,
                createFinishListener()
        );
	}

    // Starts restoring the current item
    private void startRestore() {
        AnalyticsReporter.logEvent("Antivirus: User Initiated Restore");
        // The button stays disabled until afterRestoreRunnable or restoreFailedRunnable re-enables
        // it, so further taps cannot start another restore while one is running.
        topButton.setEnabled(false);
        ArrayList<QuarantineFile> list = new ArrayList<>();
        list.add(currentItem);
        // The engine takes a list, here holding only the current item, and reports progress
        // through this activity's RestoreCallback methods.
        Quarantine.startRestore(this, this, list);
    }

	/**
	 * Sets the currently selected item
	 *
	 * @param item The quarantined item
	 */
	public synchronized static void setCurrentItem(QuarantineFile item) {
		// onCreate and the button handlers read this static field, so it has to be set before the
		// activity is started. The list screen does this in its onItem.
		currentItem = item;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the package installer started in onQuarantined.
            case 1:
                synchronized (resultLock) {
                    // Wakes whatever thread is waiting in onInstallRequested once the installer
                    // returns, whatever the installer's result code.
                    resultLock.notify();
                }
                break;
            // Returning from application settings after being asked to enable "Unknown Sources".
            case 2:
                // The setting is checked again here. If it is still off,
                // checkUnknownSourcesEnabled shows its dialog again instead of restoring.
                if (checkUnknownSourcesEnabled()) {
                    Logger.debug("WebrootSecurity", "Unknown Sources now enabled");
                    startRestore();
                } else {
                    Logger.debug("WebrootSecurity", "Unknown Sources NOT enabled");
                }
                break;
            // Returning from application settings after the post-restore prompt.
            case 3:
                finish();
                break;
            default: break;
        }
    }

    // Thread-safe Object for use with coordinating the package installer with the onQuarantined callback
    Object resultLock = new Object();
    Object dialogLock = new Object();
    // Re-enables the restore button, then either prompts to reset Unknown Sources or finishes
    private Runnable afterRestoreRunnable = new Runnable() {
        @Override
        public void run() {
            topButton.setEnabled(true);
            // returnFromSettings becomes true only after the user visited settings from this
            // screen, so the reset prompt appears only when the setting may have been turned on
            // for this restore.
            if (returnFromSettings) {
                promptResetUnknownSources();
            } else {
                finish();
            }
        }
    };
    // Shows the restore failure dialog and releases the waiting restore callback when dismissed
    private Runnable restoreFailedRunnable = new Runnable() {
        @Override
        public void run() {
            topButton.setEnabled(true);
            AlertDialog dialog = new AlertDialog.Builder(NewQuarantineItemDetailsActivity.this).create();
            dialog.setTitle(getResources().getString(R.string.restoring_failed_title));
            // Installed apps are named by their display name and files by their original path. The
            // exception's localized message is the second format argument in both cases.
            if (currentItem.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
                dialog.setMessage(String.format(getResources().getString(R.string.restoring_failed_message_application),
                        currentItem.getPackageDisplayName(), restoreException.getLocalizedMessage()));
            } else {
                dialog.setMessage(String.format(getResources().getString(R.string.restoring_failed_message_file),
                        currentItem.getOriginalPath(), restoreException.getLocalizedMessage()));
            }
            dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    synchronized (resultLock) {
                        resultLock.notify();
                    }
                }
            });
            dialog.show();
        }
    };

    @Override
    public void onProcessStarted() {}

    @Override
    public void onItemProgress(MalwareFoundType type, String name,int id) {}

    @Override
    public void onProcessFinished(int errorCount) {
        // The Portal report is sent only when no item failed. Without metadata the item is reported
        // as Unclassified.
        if (errorCount == 0) {
            // Attempt to send event to Portal
            if (currentItem.refreshDefinitionMetadata(this)!=null) {
			    PortalActivityReporter.reportScannedItemWithCategory(NewQuarantineItemDetailsActivity.this,
					    currentItem, currentItem.refreshDefinitionMetadata(this).getCategory());
            } else {
			    PortalActivityReporter.reportScannedItemWithCategory(NewQuarantineItemDetailsActivity.this,
					    currentItem, DefinitionCategoryEnum.Unclassified);
            }
        }
        // This is posted whatever errorCount is, so the button is re-enabled and the screen moves
        // on after a failed restore too.
        handler.post(afterRestoreRunnable);
    }

    @Override
    public void onInstallRequested(String apkPath, QuarantineFile item) {
        // The restored APK is turned into a file URI and opened with the package installer.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + apkPath);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Request code 1 routes the installer's return to the first case in onActivityResult,
        // which notifies resultLock.
        startActivityForResult(intent, 1);
        try {
            synchronized (resultLock) {
                // The calling thread blocks here until onActivityResult or the failure dialog
                // calls notify, so the engine does not go on before the installer returns. An
                // interrupt simply ends the wait.
                resultLock.wait();
            }
        } catch(InterruptedException e) {
        }
    }

    /**
     * Returns true if the "Unknown Sources" setting is enabled.
     * @return true if "Unknown Sources" is enabled in Settings.
     */
    private boolean checkUnknownSourcesEnabled() {
        // A false result means a dialog has already been shown as a side effect, so callers only
        // skip the restore and never prompt the user themselves.
        boolean isUnknownSourcesEnabled = false;
        try {
            // Any nonzero value of INSTALL_NON_MARKET_APPS counts as enabled.
            isUnknownSourcesEnabled = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0);
            if (!isUnknownSourcesEnabled) {
                // For one network operator, matched case-insensitively by name, the dialog offers
                // only Cancel, which closes the screen, and gives no route to settings.
                String network = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                if (network.equalsIgnoreCase("AT&T")) {
                    Logger.debug("WebrootSecurity", "Installing from Unknown Sources not enabled on AT&T device");
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.restoring_att_disallows_nonmarket_app_install_title);
                    adb.setMessage(R.string.restoring_att_disallows_nonmarket_app_install_message);
                    adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog alertdialog = adb.create();
                    alertdialog.show();
                } else {
                    Logger.debug("WebrootSecurity", "Installing from Unknown Sources not enabled.  User being prompted to enable setting.");
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.restoring_nonmarket_app_installation_disabled_title);
                    adb.setMessage(R.string.restoring_nonmarket_app_installation_disabled_message);
                    // Settings sets returnFromSettings and opens application settings with request
                    // code 2, so onActivityResult checks again and restores on return.
                    adb.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.debug("WebrootSecurity", "Going to Application Settings screen");
                            returnFromSettings = true;
                            Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
                            startActivityForResult(intent, 2);
                        }
                    });
                    adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.debug("WebrootSecurity", "User cancelled restore");
                            finish();
                        }
                    });
                    AlertDialog alertdialog = adb.create();
                    alertdialog.show();
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // When the setting cannot be read, installation is treated as allowed so that the
            // restore can go ahead.
            isUnknownSourcesEnabled = true;
        }
        return isUnknownSourcesEnabled;
    }

    /**
     * After a successful restore, prompts user to reset Unknown Sources setting if it was originally disabled.
     */
    private void promptResetUnknownSources() {
        Logger.debug("WebrootSecurity", "Restore successful, user prompted to reset Unknown Sources settings");
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.restoring_success_title);
        adb.setMessage(R.string.restoring_success_message);
        adb.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("WebrootSecurity", "Going to Application Settings screen");
                returnFromSettings = true;
                Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
                // Request code 3 makes onActivityResult finish this activity once the user comes
                // back from settings.
                startActivityForResult(intent, 3);
            }
        });
        adb.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("WebrootSecurity", "User declined to reset Unknown Sources setting");
                finish();
            }
        });
        // Creating or showing the dialog can throw once the user has left the activity. The error
        // is logged and nothing else happens, so the activity is not finished here.
        try {
            AlertDialog alertdialog = adb.create();
            alertdialog.show();
        } catch(Exception e) {
            Logger.error("WebrootSecurity", "promptToLockDownUnknownSourcesSetting failed, AlertDialog exception due to user navigating away from activity", e);
        }
    }

}
