/*
 * Drives the antivirus screen, which switches one layout between four views: scan progress,
 * quarantine progress, scan or quarantine results, and a security status summary. refreshUi picks
 * which view to show from the engine state and the static resultsShown flag, and the show methods
 * fill it from SecurityStatusChecker and the malware stores. The activity is also the ScanListener
 * and QuarantineCallback for the engine. Engine callbacks arrive off the UI thread, so they store
 * progress values in fields and post Runnables to a Handler that updates the views. During
 * quarantine the engine thread blocks on quarantineLock until the user answers a failure dialog,
 * and on uninstallLock until the uninstall screen returns, so the UI thread must always notify
 * those locks.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineCallback;
import com.obdator.engine.QuarantineFile;
import com.obdator.engine.ScanController;
import com.obdator.engine.ScanListener;
import com.obdator.security.logging.Logger;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Antivirus screen: scanning, quarantine and device security status.
 */
public class NewAvProtectionActivity extends SecureActivity implements View.OnClickListener, QuarantineCallback, ScanListener {

	/**
	 * Static, so it survives re-creation of the activity and is shared by all its instances; while
	 * true, refreshUi shows the results view in place of the status view, unless a scan or
	 * quarantine is running.
	 */
	private static boolean resultsShown = false;
	private Button cancelButton;
	private ProgressBar progressBar;
	private TextView progressText, progressTitle;
	/**
	 * Static monitor on which onAppQuarantined waits, on the engine thread, while the system
	 * uninstall screen is open; onActivityResult and onResume notify it.
	 */
	private static Object uninstallLock = new Object();
	/**
	 * Request code for the settings screens opened from the two device-setting dialogs; a result
	 * for it makes onActivityResult reset the status alerts.
	 */
	private final int settingsRequestCode = 123;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupShieldBands and setupButtonBar, because both look up
		// views in it.
		setContentView(R.layout.new_antivirus_main);
		setupShieldBands();
		setupButtonBar();
		
		progressBar = (ProgressBar) findViewById(R.id.antivirusProgressBar);
		progressText = (TextView) findViewById(R.id.antivirusProgressText);
		progressTitle = (TextView) findViewById(R.id.antivirusProgressTitle);
		cancelButton = (Button) findViewById(R.id.antivirusCancelScanButton);
		findViewById(R.id.avMainScanButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				startScan();
			}
		});
		findViewById(R.id.avMainRescanButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				startScan();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				cancelScan();
			}
		});
		findViewById(R.id.avMainRemoveThreatsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				quarantineAll();
			}
		});
		findViewById(R.id.avMainViewThreatsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// The flag is set before the results are drawn, so a later refreshUi or Back press
				// knows the results view is the one showing.
				resultsShown = true;
				hideAllBoxes();
				showResultsPanel();
			}
		});
		findViewById(R.id.avMainFixButton).setOnClickListener(createActivityListener(NewRemediationActivity.class));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, not only in onCreate. handleIntent removes the action extra after
		// acting, so an intent is acted on only once even though onNewIntent also passes it in.
		handleIntent(getIntent());
		// The engine reports quarantine progress and errors only to the current delegate, so this
		// screen claims it again each time it comes back to the foreground.
		Quarantine.setQuarantineDelegate(this);
		
		// The listener is added again only if a scan is still running, because onPause removed it;
		// the cancel button is shown again for the same reason.
		if (ScanController.isScanning()) {
			cancelButton.setVisibility(View.VISIBLE);
			ScanController.addScanListener(this);
		}
		
		refreshUi();		
		// Wakes every thread waiting in onAppQuarantined. Coming back from the uninstall screen
		// resumes this activity, so this covers returns that send no result for request code 1.
		notifyWaiters(true);
	}

	
	@Override
	protected void onPause() {
		synchronized (scanLock) {
			scanLock.notify();
		}
		ScanController.removeScanListener(this);
		// The delegate is cleared only if it is still this activity, so a delegate set by another
		// screen in the meantime is left alone.
		if (Quarantine.getQuarantineDelegate() == this) Quarantine.setQuarantineDelegate((QuarantineCallback) null);
		super.onPause();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is stored first, so later getIntent calls, such as the one in
		// quarantineFromIntent, read the extras of this intent.
		setIntent(intent);
		handleIntent(intent);
		super.onNewIntent(intent);
	}


	private void handleIntent(Intent intent) {
		if (intent != null && intent.hasExtra("action")) {
			// Action codes: 0 starts a scan, 1 quarantines every stored match, 2 quarantines the
			// packages and files listed in the extras, and 3 opens the results view. Any other
			// value is ignored, but the extra is still removed.
			int action = intent.getExtras().getInt("action");
			switch (action) {
			case 0:
				startScan();
				break;		
			case 1:
				quarantineAll();
				break;
			case 2:
				quarantineFromIntent();
				break;
			case 3:
				resultsShown = true;
				showResultsPanel();
				break;
			}
			intent.removeExtra("action");
		}
	}


	private void cancelScan() {
		AnalyticsReporter.logEvent("Antivirus: User Initiated Scan");
		// The engine is asked to stop. The final state arrives through onScanStatus with
		// ScanCanceled, followed by onScanProgress, which then shows the cancelled title.
		ScanController.stopScan();
		progressText.setText(R.string.av_cancel_requested);
		resultsShown = true;
		refreshUi();
	}


	private void refreshUi() {
		// Views are hidden first so that each show method only has to make its own views visible.
		hideAllBoxes();
		// The order sets priority: a running scan wins over a running quarantine, which wins over
		// the results view, and the status summary shows only when nothing else applies.
		if (ScanController.isScanning()) {
			showScanning();
		} else if (Quarantine.isQuarantineActive()) {
			showQuarantining();
		} else if (resultsShown) {
			showResultsPanel();
		} else {
			showStatus();
		}
	}


	/**
	 * Hides every box, the status band, the results button and the button bar; the show method
	 * that runs next turns on only the views it needs.
	 */
	private void hideAllBoxes() {
		findViewById(R.id.avMainStatusBand).setVisibility(View.GONE);
		findViewById(R.id.avMainNormalBox).setVisibility(View.GONE);
		findViewById(R.id.avMainCriticalBox).setVisibility(View.GONE);
		findViewById(R.id.avMainProgressBox).setVisibility(View.GONE);
		findViewById(R.id.avMainNormalResultsBox).setVisibility(View.GONE);
		findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.GONE);
		findViewById(R.id.avMainCriticalResultsFilesBox).setVisibility(View.GONE);
		findViewById(R.id.avMainResultsButton).setVisibility(View.GONE);
		findViewById(R.id.avMainButtonBar).setVisibility(View.GONE);
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back leaves the results view for the status view and stays on the screen. A repeat count
		// of zero keeps a held key from doing this more than once; otherwise Back follows the
		// normal path.
		if (resultsShown && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			resultsShown = false;
			refreshUi();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	
	private void setBreadCrumb(boolean threatsFound) {

		CustomLayouts.BreadCrumbs b = (CustomLayouts.BreadCrumbs)findViewById(R.id.avMainTopBand);
		// A true argument keeps av_bread_crumb, and false switches to av_scan_bread_crumb.
		// showStatus passes true, and the scanning, quarantining and results views pass false.
		int bread = R.string.av_bread_crumb;
		if (!threatsFound)
			bread =  R.string.av_scan_bread_crumb;
		b.setNavigationFromResources(bread, R.drawable.ic_menu_back, backClickListener);
	}
	
	/**
	 * Same rule as the Back key: from the results view it returns to the status view, otherwise it
	 * closes the activity.
	 */
	private final View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (resultsShown)
			{
				resultsShown = false;
				refreshUi();
			}
			else
				finish();
		}
	};
	
	
	/**
	 * Takes two string resource ids and passes the message on as a resolved string.
	 */
	private void showResults(int title, int text) {
		showNormalResults(title, getString(text));
	}

	
	/**
	 * Only sets the texts of the normal results box; refreshUi and showResultsPanel decide whether
	 * that box is visible.
	 */
	private void showNormalResults(int title, String message) {
		((TextView) findViewById(R.id.avMainNormalResultsTitle)).setText(title);
		((TextView) findViewById(R.id.avMainNormalResultsDetails)).setText(message);
	}
	

	private void setLastScanMessage(int text) {
		setLastScanDetail(getString(text));
	}
	

	private void setLastScanDetail(String text) {
		((CustomLayouts.AntivirusBand) findViewById(R.id.avMainLastScanBand)).setLabels(getString(R.string.av_last_scan_label), text);
	}
	
	
	/**
	 * Passes the flag and callout colour to the band, and returns 1 when the flag is true and 0
	 * when it is false.
	 */
	private int setBandState(int rsrc, boolean safe, CalloutButton.CalloutColor color) {
		((CustomLayouts.AntivirusBand) findViewById(rsrc)).setUnsafeState(safe, color);
		return(safe ? 1 : 0);
	}
	

	private void setupShieldBands() {
		// Starts the last-scan band at "never"; showStatus later replaces it with the real time
		// once a scan is on record.
		setLastScanMessage(R.string.av_never);
		setBandState(R.id.avMainLastScanBand, false, null);
		// When SecurityStatusChecker.isHostMatched is true, all four bands show the managed string
		// in both states, so on/off and safe/unsafe look the same.
		boolean managed = SecurityStatusChecker.isHostMatched(this);
		int on = managed ? R.string.managed : R.string.on;
		int off = managed ? R.string.managed : R.string.off;
		int safe = managed ? R.string.managed : R.string.av_safe;
		int unsafe = managed ? R.string.managed : R.string.av_unsafe;
		((CustomLayouts.AntivirusBand) findViewById(R.id.avMainShieldsBand)).setLabelsFromResources(R.string.av_shields_label, on, off, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				openRemediation();
			}
		});
		((CustomLayouts.AntivirusBand) findViewById(R.id.avMainAutoUpdateBand)).setLabelsFromResources(R.string.av_auto_update_label, on, off, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				toggleAutoUpdate();
			}
		});
		((CustomLayouts.AntivirusBand) findViewById(R.id.avMainUnksrcBand)).setLabelsFromResources(R.string.av_unksrc_label, safe, unsafe, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				showUnknownSourcesDialog();
			}
		});
		((CustomLayouts.AntivirusBand) findViewById(R.id.avMainUsbdbgBand)).setLabelsFromResources(R.string.av_usbdbg_label, safe, unsafe, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				showUsbDebugDialog();
			}
		});
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.av_btn_more);
	    // Item ids 1 and 2 here must match the cases in onContextItemSelected.
	    menu.add(0, 1, 0, R.string.av_btn_ignored_threats);
	    menu.add(0, 2, 0, R.string.av_btn_help);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
	    switch (item.getItemId()) {
	    case 1:
	        startActivity(new Intent(getApplicationContext(), NewIgnoreListViewActivity.class));
	        break;
	    case 2:
	        openBaseUrl();
	        break;
	    // Unknown ids return false, so the framework can handle them.
	    default:
	    	handled = false;
	    }
	    return handled;
	}
	
	
	private void setupButtonBar() {
		CustomLayouts.ButtonBar bar = (CustomLayouts.ButtonBar) findViewById(R.id.avMainButtonBar);
		bar.setButton(1, R.string.av_btn_shields, new View.OnClickListener() {
			public void onClick(View v) {
		        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
		        intent.putExtra(PreferencesActivity.PAGE_EXTRA, PreferencesActivity.PAGE_SHIELDS);
		        startActivity(intent);
			}
		});
		bar.setButton(2, R.string.av_btn_schedule, new View.OnClickListener() {
			public void onClick(View v) {
		        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
		        intent.putExtra(PreferencesActivity.PAGE_EXTRA, PreferencesActivity.PAGE_SCHEDULING);
		        startActivity(intent);
			}
		});
		bar.setButton(3, R.string.av_btn_quarantine, createActivityListener(NewQuarantineListViewActivity.class));
		// Slot 4 is registered for the context menu and its click opens that menu, so the More
		// items appear as a pop-up from the button bar.
		registerForContextMenu(bar.setButton(4, R.string.av_btn_more, new View.OnClickListener() {
			public void onClick(View v) {
				openContextMenu(v);
			}
		}));
	}


	private void showScanning() {
		setBreadCrumb(false);
		findViewById(R.id.avMainProgressBox).setVisibility(View.VISIBLE);
		// The button bar is hidden while work runs, so settings and quarantine screens cannot be
		// opened in the middle of a scan.
		findViewById(R.id.avMainButtonBar).setVisibility(View.GONE);
	}
	

	/**
	 * Shares the progress box with the scan view. Only the progress title differs, and
	 * quarantineAll or onActivityResult sets it before calling refreshUi.
	 */
	private void showQuarantining() {
		setBreadCrumb(false);
		findViewById(R.id.avMainProgressBox).setVisibility(View.VISIBLE);
		findViewById(R.id.avMainButtonBar).setVisibility(View.GONE);
	}


	/**
	 * The threat count is non-PUA plus PUA apps. With none, a Finish button returns to the status
	 * view. Otherwise the band is red if any non-PUA apps exist and yellow if not. Exactly one threat
	 * gets a singular message, and more than one gets the formatted count.
	 */
	private void showResultsPanel() {
		setBreadCrumb(false);
		// Each count is read fresh here, so the panel reflects matches removed or ignored since
		// the scan.
		int threatCount = SecurityStatusChecker.countNonPuaApps(this) + (SecurityStatusChecker.countPuaApps(getApplicationContext()));
		if (threatCount < 1) {
			findViewById(R.id.avMainNormalResultsBox).setVisibility(View.VISIBLE);
			Button b = (Button)findViewById(R.id.avMainResultsButton);
			b.setText(R.string.av_finish_btn_text);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					resultsShown = false;
					refreshUi();
				}
			});		
		} else {
			findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.VISIBLE);
			CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.avMainStatusBand);
			int resid;
			if (SecurityStatusChecker.hasNonPuaApps(this)) {
				resid = R.drawable.statusred;
			} else {
				resid = R.drawable.statusyellow;
			}
			if (threatCount > 1) {
				statusBand.setStatusText(resid, R.string.av_scan_complete, String.format(getString(R.string.av_FMT_threats_found), threatCount));
			} else {
				statusBand.setStatusFromResource(resid, R.string.av_scan_complete, R.string.av_one_threat_found);
			}
			statusBand.setVisibility(View.VISIBLE);
			Button b = (Button)findViewById(R.id.avMainResultsButton);
			b.setText(R.string.av_remove_all_threats_btn_text);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					resultsShown = false;
					quarantineAll();
				}
			});
			
			// Rebuilds the app and file rows from the stores each time the panel is drawn.
			populateThreatLists();
		}
	}

	
	/**
	 * The details screen reads the item from a static on NewScanResultsItemDetailsActivity, so it
	 * is set before the launch. Request code 1 is also the code that onActivityResult treats as an
	 * uninstall return, so coming back from this screen also wakes one waiter on uninstallLock.
	 */
	public void onButtonClickHandler(View v) {
		Button btn = (Button) v;
		if (btn != null)
		{
			NewScanResultsItemDetailsActivity.setSelectedItem((MalwareFoundItem) btn.getTag());
			Intent intent = new Intent(getApplicationContext(), NewScanResultsItemDetailsActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	

	/**
	 * Threat rows register this activity as their click listener. A click on the row itself is
	 * forwarded to the row's threatArrowButton, whose tag holds the MalwareFoundItem, so both
	 * paths open the same details screen.
	 */
	public void onClick(View v) {
		if (v instanceof Button) {
			onButtonClickHandler(v);
		} else {
			Button btn = (Button) v.findViewById(R.id.threatArrowButton);
			if (btn != null)
				onButtonClickHandler(btn);
		}
	}
	

	/**
	 * Keeps the text after the last slash. For example, "dir/sub/bad.apk" gives "bad.apk", and a
	 * path with no slash is returned whole because lastIndexOf gives -1 and the start becomes 0.
	 */
	private String fileNameOf(String filePath) {
		int p1 = filePath.lastIndexOf('/') + 1;
		return filePath.substring(p1, filePath.length());
	}
	

	/**
	 * With all set to true every waiting thread wakes (onResume); otherwise only one wakes (one
	 * uninstall result). The monitor is held while notifying, as Object.notify requires.
	 */
	private void notifyWaiters(boolean all) {
		try {
			synchronized (uninstallLock) {
				if (all)
					uninstallLock.notifyAll();
				else
					uninstallLock.notify();
			}
		} catch (IllegalMonitorStateException e) {
		}
	}

	
	@ Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the uninstall intent started in onAppQuarantined, or the details
		// screen from onButtonClickHandler; either one releases one thread waiting on
		// uninstallLock.
		if (requestCode == settingsRequestCode) {
			StatusNotifications.resetAlerts(this);
		} else if (requestCode==1) {
			Logger.debug("ShieldApp", "Sending an uninstall activity signal...");
			notifyWaiters(false);
		}
		
		// The result codes are checked separately from the request code. 1 quarantines the item
		// chosen on the details screen, 2 removes its match from the app or file store, and 4 only
		// redraws.
		if (resultCode==1) {
			
			progress = 0;
			progressMessage = "Starting quarantine";
			progressTitle.setText(R.string.av_quarantining);
			AnalyticsReporter.logEvent("Antivirus: User Initiated Quarantine");
			ArrayList<MalwareFoundItem> items = new ArrayList<MalwareFoundItem>();
			MalwareFoundItem item = NewScanResultsItemDetailsActivity.getSelectedItem();
			items.add(item);
			// The static selection is cleared once it is copied into the list, so the same item is
			// not picked up again later.
			NewScanResultsItemDetailsActivity.setSelectedItem(null);
			Quarantine.startQuarantine(this, this, items);
			refreshUi();
		}
		else if (resultCode==2)
		{
			MalwareFoundItem item = NewScanResultsItemDetailsActivity.getSelectedItem();
			// Removing the match takes it out of the store lists, so the counts and rows drawn by
			// refreshUi no longer include it.
			if (item instanceof InstalledAppItem)
				MalwareAppStore.removeAppMatch(this,((InstalledAppItem) item).getPackageName());
			else if (item instanceof MalwareFoundItemFile)
				MalwareFileStore.removeFileMatch(this, ((MalwareFoundItemFile) item).getFilePath());
			refreshUi();
		}
		else if (resultCode==4)
		{
			refreshUi();
		}
	}

	
	private void populateThreatLists() {
		
		LinearLayout appsBox = (LinearLayout) findViewById(R.id.avMainCriticalResultsAppsBox);
		// Child 0 is the box's header. Only the rows after it are removed, so a rebuild does not
		// stack a second set of rows on the old ones.
		if (appsBox.getChildCount() > 1) // preserve header views
			appsBox.removeViewsInLayout(1, appsBox.getChildCount() - 1);
		if (MalwareAppStore.getAppMatchCount(this) > 0) {
			findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.VISIBLE);
			// The count is read again on each pass. With three stored app matches this adds three
			// rows, at indices 0, 1 and 2.
			for (int ix = 0; ix < MalwareAppStore.getAppMatchCount(this); ix++) {
				
				CustomLayouts.ThreatListItem threatItem = new CustomLayouts.ThreatListItem(appsBox.getContext());
				InstalledAppItem item = MalwareAppStore.getAppMatchAt(this, ix);
				// The whole row takes the click, and onClick forwards it to the row's arrow
				// button.
				threatItem.setOnClickListener(this);               // *** NOTE: click on entire item
				threatItem.setClickable(true);
				threatItem.setItem(item.getIcon(this), item.getDisplayName(), item.getPackageName(), item);
				threatItem.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				appsBox.addView(threatItem);
				
			}
		} else {
			findViewById(R.id.avMainCriticalResultsAppsBox).setVisibility(View.GONE);
		}
		LinearLayout filesBox = (LinearLayout) findViewById(R.id.avMainCriticalResultsFilesBox);
		if (filesBox.getChildCount() > 1) // preserve header views
			filesBox.removeViewsInLayout(1, filesBox.getChildCount() - 1);
		if (MalwareFileStore.getFileMatchCount(this) > 0) {
			findViewById(R.id.avMainCriticalResultsFilesBox).setVisibility(View.VISIBLE);
			for (int ix = 0; ix < MalwareFileStore.getFileMatchCount(this); ix++) {
				CustomLayouts.ThreatListItem threatItem = new CustomLayouts.ThreatListItem(filesBox.getContext());
				MalwareFoundItemFile item = MalwareFileStore.getFileMatchAt(this, ix);
				threatItem.setOnClickListener(this);               // *** NOTE: click on entire item
				threatItem.setClickable(true);
				// File rows show only the file name, shortened to 46 characters, with no icon or
				// subtitle.
				String path2 = abbreviatePath(fileNameOf(item.getFilePath()),46);
				threatItem.setItem(null, path2, null, item);
				threatItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				filesBox.addView(threatItem);
				threatItem.setVisibility(View.VISIBLE);
			}
		} else
			findViewById(R.id.avMainCriticalResultsFilesBox).setVisibility(View.GONE);
	}

	/**
	 * When the string is longer than maxLen (and maxLen is above 8), it keeps chunk characters
	 * from each end with "...." between them. For maxLen 46, chunk is 46/2 − 2 = 21, so a
	 * 60-character name becomes 21 + 4 + 21 = 46 characters. Shorter strings come back unchanged.
	 */
	private String abbreviatePath(String path, int maxLen) {
		StringBuilder sb = new StringBuilder();
		int len = path.length();
		if (len > maxLen && maxLen > 8) {
			int chunk = (maxLen / 2) - 2;
			sb.append(path.substring(0, chunk));
			sb.append("....");
			sb.append(path.substring(len-chunk,len));
		} else
			sb.append(path);
		return(sb.toString());
	} 

	
	private void showStatus() {
		// The level starts at Green and can only be raised below: to Red by non-PUA apps, or to
		// Yellow by PUA apps or device risks.
		SecurityStatusChecker.StatusLevel status = SecurityStatusChecker.StatusLevel.Green;
		int globalMessageResid = R.string.av_status_ok;
		setBreadCrumb(true);
		findViewById(R.id.avMainButtonBar).setVisibility(View.VISIBLE);

		int criticalThreats = SecurityStatusChecker.countNonPuaApps(this);
		// With any matched app the critical box is shown, and none of the band, callout or Fix
		// button updates in the else branch run.
		if (criticalThreats > 0) {
			status = SecurityStatusChecker.StatusLevel.Red;
			findViewById(R.id.avMainCriticalBox).setVisibility(View.VISIBLE);
		} else if (SecurityStatusChecker.countPuaApps(this) > 0) {
			status = SecurityStatusChecker.StatusLevel.Yellow;
			findViewById(R.id.avMainCriticalBox).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.avMainNormalBox).setVisibility(View.VISIBLE);


			// A device risk count above zero turns the level Yellow without showing the critical
			// box. For example, no matches and a risk count of 2 give a yellow icon in the normal
			// box.
			int riskCount = SecurityStatusChecker.getThreatRiskCount(this);
			if (riskCount > 0) {
				status = SecurityStatusChecker.StatusLevel.Yellow;
			}

			// With no scan recorded, the message becomes "never scanned"; with an overdue scan it
			// becomes "out of date". Both messages survive only when the level ends up Yellow,
			// because Green and Red replace the message below.
			if (!SecurityStatusChecker.hasLastScan(this)) {
				setLastScanMessage(R.string.av_never);
				globalMessageResid = R.string.antivirus_status_never;
			} else {
				setLastScanDetail(formatScanTime(AppPreferences.getLongOrDefault(this, "last_scan")));
				if (SecurityStatusChecker.isScanOverdue(this)) {
					globalMessageResid = R.string.antivirus_status_out_of_date;
				}
			}
			int protectionRisk = SecurityStatusChecker.getProtectionRiskCount(this);
			setBandState(R.id.avMainShieldsBand, protectionRisk > 0, CalloutButton.CalloutColor.Yellow);
			setBandState(R.id.avMainAutoUpdateBand, isScanScheduleDisabled(), CalloutButton.CalloutColor.Yellow);
			// Counts a disabled scan schedule as one update risk, for the Fix button and the
			// callout on slot 2.
			int updateRisk = isScanScheduleDisabled() ? 1 : 0;

			// Fix appears when either count is above zero. For example, protectionRisk 0 with the
			// schedule disabled gives 0 + 1 = 1, so the button is visible.
			boolean fixVisible = protectionRisk + updateRisk > 0;
			// The unknown-sources and USB-debugging bands appear only while their checks are
			// alerting. The band's flag then shows whether the setting is enabled on the device.
			if (isUnknownSourcesUnsafe()) {
				findViewById(R.id.avMainUnksrcBand).setVisibility(View.VISIBLE);
				boolean isSet = SecurityStatusChecker.isUnknownSourcesEnabledOnDevice(this);
				setBandState(R.id.avMainUnksrcBand, isSet, CalloutButton.CalloutColor.Yellow);
			} else {
				findViewById(R.id.avMainUnksrcBand).setVisibility(View.GONE);
			}
			if (isUsbDebugUnsafe()) {
				findViewById(R.id.avMainUsbdbgBand).setVisibility(View.VISIBLE);
				boolean isSet = SecurityStatusChecker.isUsbDebugEnabledOnDevice(this);
				setBandState(R.id.avMainUsbdbgBand, isSet, CalloutButton.CalloutColor.Yellow);
			} else {
				findViewById(R.id.avMainUsbdbgBand).setVisibility(View.GONE);
			}

			// Slot 1 shows the protection risk count as text, or nothing when it is zero. Its
			// colour is yellow when the level is Yellow and red otherwise.
			String callout = protectionRisk > 0 ? String.valueOf(protectionRisk) : "";
			((CustomLayouts.ButtonBar) findViewById(R.id.avMainButtonBar)).setCallout(1, callout, (status == SecurityStatusChecker.StatusLevel.Yellow ? CalloutButton.CalloutColor.Yellow : CalloutButton.CalloutColor.Red));
			callout = updateRisk > 0 ? String.valueOf(updateRisk) : "";
			((CustomLayouts.ButtonBar) findViewById(R.id.avMainButtonBar)).setCallout(2, callout, CalloutButton.CalloutColor.Yellow);

			findViewById(R.id.avMainFixButton).setVisibility(fixVisible ? View.VISIBLE : View.GONE);
		}

		int resid;
		switch (status) {
		case Green:
			globalMessageResid = R.string.av_status_ok;
			resid = R.drawable.statusgreen;
			break;
		case Yellow:
			// Yellow replaces only the default OK message, so a "never" or "out of date" message
			// is kept with the yellow icon.
			if (globalMessageResid == R.string.av_status_ok) {
				globalMessageResid = R.string.av_status_warning;
				resid = R.drawable.statusyellow;
			}
			else
				resid = R.drawable.statusyellow;
			break;
		case Red:
			globalMessageResid = R.string.av_status_critical;
			resid = R.drawable.statusred;
			break;
		default:
			resid = R.drawable.statusgreen;
			break;
		}

		CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.avMainStatusBand);
		statusBand.setStatusFromResource(resid, R.string.av_title, globalMessageResid);
		statusBand.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Builds a relative label from an epoch-millisecond time, using the java.util.Date local-time
	 * fields to compare calendar days.
	 */
	private String formatScanTime(long time) {
		String formatted;
		Date today = new Date();
		Date scanDate = new Date();
		scanDate.setTime(time);
		
		if ((scanDate.getYear() == today.getYear()) && (scanDate.getMonth() == today.getMonth()) && (scanDate.getDate() == today.getDate())) {
			// it was today
			
			DateFormat format;

			// Within the last hour the label counts whole minutes. For example, a scan 125 seconds
			// ago gives 125000 / 60000 = 2 by long division, so the "minutes ago" string is shown
			// with 2.
			if (time > today.getTime() - 60 * 60 * 1000L) {
				int mins = Math.round((today.getTime() - time) / (60 * 1000L));
				if (mins <= 0) {
					formatted = getResources().getString(R.string.less_than_a_minute);
				} else if (mins == 1) {
					formatted = getResources().getString(R.string.minute_ago);					
				} else {
					int minutes = Math.round((today.getTime() - time) / (60 * 1000L));
					formatted = String.format(getResources().getString(R.string.minutes_ago), minutes);
				}
				
			} else {
				format = android.text.format.DateFormat.getTimeFormat(this);
				formatted = String.format(getResources().getString(R.string.today), format.format(scanDate));
			}
		} else if ((scanDate.getYear() == today.getYear()) && (scanDate.getMonth() == today.getMonth()) && (scanDate.getDate() == today.getDate() - 1)) {
			// it was yesterday
			
			DateFormat format;
			format = android.text.format.DateFormat.getTimeFormat(this);
			formatted = String.format(getResources().getString(R.string.yesterday), format.format(scanDate));
			
		} else {
			// Zero is read as no scan on record. Older times fall into "over a month" (past 30
			// days) or "over a week" (past 7 days), checked in that order; anything more recent is
			// shown as a locale date.
			if (time==0) {
				formatted = getString(R.string.never);
			} else if (time < today.getTime() - (1000L * 60 * 60 * 24 * 30)) {
				formatted = getString(R.string.over_a_month_ago);
			} else if (time < today.getTime() - (1000L * 60 * 60 * 24 * 7)) {
				formatted = getString(R.string.over_a_week_ago);
			} else {
				DateFormat format;
				format = android.text.format.DateFormat.getDateFormat(this);
				formatted = format.format(scanDate);				
			}
		}
		
		return (formatted);
	}


	private boolean isScanScheduleDisabled() {
		return (SecurityStatusChecker.isScanScheduleDisabled(this));
	}


	private void openRemediation() {
		Intent intent = new Intent(this, NewRemediationActivity.class);
		startActivity(intent); 
	}


	private boolean isUnknownSourcesUnsafe() {		
		return SecurityStatusChecker.isUnknownSourcesAlerting(getApplicationContext());
	}
	
	
	private boolean isUsbDebugUnsafe() {
		return SecurityStatusChecker.isUsbDebugAlerting(getApplicationContext());
	}


	/**
	 * Acts only when the schedule is disabled. It removes the stored frequency preference, and
	 * refreshUi then reads the schedule state again for the auto-update band.
	 */
	private void toggleAutoUpdate() {
		if (SecurityStatusChecker.isScanScheduleDisabled(this)) {
			AppPreferences.removePref(this, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
		}
		refreshUi();
	}


	private void showUnknownSourcesDialog() {
			
		AlertDialog.Builder setName = new AlertDialog.Builder(this)
    	.setTitle(R.string.remediation_feature_unsafe_unksrc_title)
    	.setMessage(R.string.remediation_feature_unsafe_unksrc_desc)
		.setIcon(R.drawable.statusyellow_sm)
        .setPositiveButton(R.string.fix_this_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
            		int sdkVersion = android.os.Build.VERSION.SDK_INT;
            		// Before Ice Cream Sandwich, the settings are opened through the application
            		// settings screen; from then on, through the security settings screen. Both
            		// use settingsRequestCode, so returning resets the alerts.
            		if (sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            			startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), settingsRequestCode);
            		} else {
            			startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), settingsRequestCode);
            		}
                } catch (Exception e) {
                    Logger.error("ShieldApp", "Error redirecting to UnknownSources option");
                }
                // The toast is shown even when launching the settings screen failed and was
                // logged.
                ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
            }
        });
		// The Ignore button is offered only when isHostMatched is false; when it is true, only the
		// fix button is shown.
		if (!SecurityStatusChecker.isHostMatched(this)) 
			setName.setNegativeButton(R.string.remediation_ignore, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ignoreUnknownSources();
				}
			});
	    setName.show();
	}
	
	
	private void showUsbDebugDialog() {
			
			AlertDialog.Builder setName = new AlertDialog.Builder(this)
	    	.setTitle(R.string.remediation_feature_unsafe_usbdbg_title)
	    	.setMessage(R.string.remediation_feature_unsafe_usbdbg_desc)
			.setIcon(R.drawable.statusyellow_sm)
	        .setPositiveButton(R.string.fix_this_now, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                try {
	            		Intent intent = new  Intent();             
	            		// Targets the development settings screen by an explicit component name;
	            		// if it cannot be started, the exception is logged and the toast still
	            		// shows.
	            		intent.setComponent(new ComponentName("com.android.settings","com.android.settings.DevelopmentSettings"));
	            		startActivityForResult(intent, settingsRequestCode);
	                } catch (Exception e) {
	                    Logger.error("ShieldApp", "Error redirecting to USB Debugging option");
	                }
	                ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
	            }
	        });
			if (!SecurityStatusChecker.isHostMatched(this)) 
				setName.setNegativeButton(R.string.remediation_ignore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ignoreUsbDebug();
					}
				});
		    setName.show();
		}
		

	private void ignoreUnknownSources() {
		// Records the choice to ignore, then resets the notification alerts and redraws, so the
		// band and status drop this risk right away.
		SecurityStatusChecker.ignoreUnknownSources(getApplicationContext());
		StatusNotifications.resetAlerts(this);
		refreshUi();
	}
	
	
	private void ignoreUsbDebug() {
		SecurityStatusChecker.ignoreUsbDebug(getApplicationContext());
		StatusNotifications.resetAlerts(this);
		refreshUi();
	}
	

	private void startScan() {

		// check for network connection
		if (PhoneNumbers.isNetworkAvailable(this)) {
			cancelButton.setVisibility(View.VISIBLE);
			progress = 0;
			progressMessage = "Starting scan";
			// Clears the flag a cancelled scan left set, so this scan's completion is not shown as
			// cancelled.
			scanCancelled = false;
			progressTitle.setText(R.string.av_scanning);
			AnalyticsReporter.logEvent("Antivirus: User Initiated Scan");
			Intent i = new Intent("ACTION_COMMAND_START_SCAN");
			// Limiting the intent to this app's package delivers the start command only to its own
			// service.
			i.setPackage(getPackageName());
			startService(i);
			// The listener is added here as well as in onResume, so progress reaches this screen
			// from the first update.
			ScanController.addScanListener(this);
			refreshUi();
		} else {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getResources().getString(R.string.info));
			ad.setIcon(android.R.drawable.ic_dialog_info);
			TextView tv = new TextView(this);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(18);
			tv.setText(R.string.scan_no_network);
			tv.setPadding(40, 0, 0, 0);
			ad.setView(tv);
			ad.setPositiveButton(R.string.ok, null);
			try {
				ad.show();
			} catch (WindowManager.BadTokenException ignored) {
				// if the user backs away from the parent activity the window
				// can no longer be added, so the pop-up is abandoned
			}			
		}
	}


	private void quarantineFromIntent() {
		Intent intent = getIntent();
		
		// Callers must supply both extras. Either list may be empty, and entries with no stored
		// match are skipped.
		ArrayList<String> appList = intent.getExtras().getStringArrayList("packagesToQuarantine");
		ArrayList<String> fileList = intent.getExtras().getStringArrayList("filesToQuarantine");
		
		ArrayList<MalwareFoundItem> malList = new ArrayList<MalwareFoundItem>();
		
		for (int i=0; i < appList.size(); i++) {
			String packageID = appList.get(i);
			InstalledAppItem appItem = MalwareAppStore.getAppMatchByPackage(this, packageID);
			
			if (appItem != null)
				malList.add(appItem);
		}
		
		for (int i=0; i < fileList.size(); i++) {
			String path = fileList.get(i);
			MalwareFoundItemFile fileItem = MalwareFileStore.getFileMatchByPath(this, path);
			
			if (fileItem != null)
				malList.add(fileItem);
		}
		
		Quarantine.startQuarantine(this, this, malList);
		refreshUi();
	}


	private void quarantineAll() {
		// Quarantine cannot be cancelled from this screen, so the cancel button is hidden before
		// the progress view shows.
		cancelButton.setVisibility(View.GONE);
		progress = 0;
		progressMessage = "Starting quarantine";
		progressTitle.setText(R.string.av_quarantining);
		AnalyticsReporter.logEvent("Antivirus: User Initiated Quarantine");
		ArrayList<MalwareFoundItem> list = new ArrayList<MalwareFoundItem>();
		// Apps are queued before files, and the engine receives the whole list at once.
		for (int ix = 0; ix < MalwareAppStore.getAppMatchCount(this); ix++)
			list.add(MalwareAppStore.getAppMatchAt(this, ix));
		for (int ix = 0; ix < MalwareFileStore.getFileMatchCount(this); ix++)
			list.add(MalwareFileStore.getFileMatchAt(this,  ix));
		Quarantine.startQuarantine(this, this, list);
		refreshUi();
	}

//*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** **
// Engine-related code follows ...
//*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** **

	
	private String progressMessage;
	/**
	 * Written by engine callbacks and read by the posted Runnables on the UI thread.
	 */
	private int progress;
	/**
	 * Created while the activity is being constructed, so posted Runnables run on that thread's
	 * looper, the UI thread.
	 */
	private Handler handler = new Handler();
	private Object scanLock = new Object();
	/**
	 * Set by onScanStatus on ScanCanceled and cleared by startScan. It decides which title
	 * showScanComplete uses.
	 */
	private boolean scanCancelled = false;
	/**
	 * Monitor for the failure dialog. onItemError waits on it, and every way out of the dialog
	 * sets quarantineAnswered and notifies it.
	 */
	private Object quarantineLock = new Object();
	private Exception quarantineError = null;
	private int failureCount;
	/**
	 * The answer returned to the engine from onItemError. Only the Delete, Cancel, cancel-dialog
	 * and BadToken paths change it; the OK button leaves the previous value.
	 */
	private boolean continueAfterFailure = true;
	private boolean quarantineAnswered;
	private MalwareFoundItem failedItem;
	/**
	 * File items quarantined in this run, created lazily in onItemProgress and drained by
	 * showQuarantineResults.
	 */
	private ArrayList<QuarantineEntry> pendingEntries;


	@Override
	public void onScanProgress(int totalMalwareFound, int totalItems, int totalApps) {
		// Treated as the end of the scan: the bar is set to 100 and the completion view is posted
		// to the UI thread.
		progressMessage = getString(R.string.scanner_scan_progress_complete);
		progress = 100;
		handler.post(showScanComplete);
	}

	
	@Override
	public void onScanStatus(ScanPhase status, int percent, String itemName) {
		// Only the percent and message are stored here; the views change when updateProgress runs
		// on the UI thread.
		progress = percent;
		switch (status) {
		case UpdatingDefs:
			progressMessage = getString(R.string.scanner_scan_progress_updating_defs);
			break;
		case ScanningInstalledApps:
			if (itemName == null)
				progressMessage = getString(R.string.scanner_scan_progress_scanning_apps);
			else
				progressMessage = String.format(getString(R.string.scanner_scan_progress_scanning), itemName);
			break;
		case ScanningFiles:
			if (itemName == null)
				progressMessage = getString(R.string.scanner_scan_progress_scanning_sd_card);
			else
				progressMessage = getString(R.string.scanner_scan_progress_scanning_sd_card) + ": " + itemName;
			break;
		case ScanCanceled:
			progressMessage = getString(R.string.scanner_scan_progress_cancelled);
			// Lets showScanComplete show the cancelled title once the final progress callback
			// arrives.
			scanCancelled = true;
			break;
		}
		handler.post(updateProgress);
	}

	
	@Override
	public void onScanFinished() {
	}

	
	@Override
	public void onItemDetected(String appName, boolean isPua, String packageName) {
	}


	@Override
	public void onItemScanned(String appName, boolean isPua, String packageName) {
	}

	
	private final Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			progressBar.setProgress(progress);
			progressText.setText(progressMessage);
			// The redraw happens only while a scan is running, so a late update does not replace
			// the results view after the scan ends.
			if (ScanController.isScanning())
				refreshUi();
		}
	};
		
	
	private final Runnable showScanComplete = new Runnable() {
		@Override
		public void run() {
			progressBar.setProgress(progress);
			progressText.setText(progressMessage);
			// The normal results texts are set to "no threats" here. If matches exist, refreshUi
			// then shows showResultsPanel's critical box in place of the normal one.
			resultsShown = true;
			if (scanCancelled)
				showResults(R.string.scan_results_scan_canceled, R.string.av_no_threats_found);
			else
				showResults(R.string.av_scan_complete, R.string.av_no_threats_found);
			refreshUi();
		}
	};
		

	@Override
	public void onProcessStarted() {
		AnalyticsReporter.logEvent("Antivirus: User Initiated Quarantine");
	}


	@Override
	public void onItemProgress(MalwareFoundType type, String itemName, int failureCount) {

		String displayName = "";
		DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
		
		// if this is an installed app, grab its display (user readable) name
		if (MalwareFoundType.InstalledApp == type) {
			// Used when the package is no longer installed and its label cannot be read.
			displayName = "Unknown";
			try {
				PackageManager packageManager = getPackageManager();
				ApplicationInfo appInfo = packageManager.getApplicationInfo(itemName, 0);
				displayName = (String) packageManager.getApplicationLabel(appInfo);
			} catch (PackageManager.NameNotFoundException ex) {
			}

		} else {
			// For files, the category is found by matching the item name to a quarantined file's
			// original path, ignoring case; Unclassified is kept if nothing matches or the
			// metadata is null.
			for (int ix = 0; ix < Quarantine.getQuarantineCount(); ix++) {

				QuarantineFile qf = Quarantine.getQuarantineItem(ix);

				if (qf != null) {
					if (qf.getOriginalPath().equalsIgnoreCase(itemName)) {

						if (qf.refreshDefinitionMetadata(this) != null) {
							category = qf.refreshDefinitionMetadata(this).getCategory();
						}

						break;
					}
				}
			}

			// Only file items are queued for the portal report; apps are reported one by one in
			// onAppQuarantined.
			if (pendingEntries == null) {
				pendingEntries = new ArrayList<NewAvProtectionActivity.QuarantineEntry>();
			}
			pendingEntries.add(new QuarantineEntry(itemName, category));

		}
		
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("itemType", type.name());
		// Each event carries both keys, with the one that does not fit the item type left empty.
		eventParams.put("fileName", (type == MalwareFoundType.File) ? itemName : "");
		eventParams.put("packageName", (type == MalwareFoundType.InstalledApp) ? itemName : "");
		eventParams.put("displayName", displayName);
			
		// report the quarantined item
		AnalyticsReporter.logEventWithParams("Antivirus: Item Quarantined", eventParams);

	}


	/*
	 * be aware: this is done from the background thread inside of Quarantine engine
	 * (non-UI thread)
	 */
	@Override
	public boolean onItemError(MalwareFoundItem item, Exception error) {
		// Runs on the quarantine engine's worker thread. The failure dialog has to be built on the
		// UI thread, so it is posted. This thread then blocks on quarantineLock until a dialog
		// button, cancelling the dialog or a failure to show it calls notify. The returned value
		// tells the engine whether to go on with the remaining items.
		quarantineError = error;
		// The item and error are stored before the post, because showQuarantineFailure reads them
		// on the UI thread.
		failedItem = item;
		// Reset before posting the dialog, so a true value left from an earlier failure cannot let
		// the wait below pass at once.
		quarantineAnswered = false;
		handler.post(showQuarantineFailure);

		if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
			AnalyticsReporter.logError("Antivirus: Quarantine App Failure", error.getMessage(), error.getClass().getName());
		} else {
			AnalyticsReporter.logError("Antivirus: Quarantine File Failure", error.getMessage(), error.getClass().getName());
		}

		/*
		 * we are already on a background thread
		 * wait here until the user has made a decision
		 */
		synchronized(quarantineLock) {

			try {
				while (!quarantineAnswered) quarantineLock.wait();
			} catch (InterruptedException ignored) {
			}
		}

		/*
		 * return the correct value depending on what the user pressed
		 */
		return(continueAfterFailure);
	}

	
	private final Runnable showQuarantineFailure = new Runnable() {
		@Override
		public void run() {
			AlertDialog dialog = new AlertDialog.Builder(NewAvProtectionActivity.this).create();
			dialog.setTitle(getResources().getString(R.string.quarantining_failed_title));

			// Matches IOException by exact class, so a subclass of IOException takes the general
			// branch with only an OK button.
			if (quarantineError.getClass() == IOException.class) {

				dialog.setMessage(getResources().getString(R.string.quarantining_failed_insufficient_space));
				dialog.setButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized(quarantineLock) {
							Logger.debug("ShieldApp", "Quarantine of item failed due to insufficient drive space, user opted to continue removal without quarantine");
							// Delete lets the engine go on with the remaining items although this
							// one could not be quarantined.
							continueAfterFailure = true;
							quarantineAnswered = true;
							quarantineLock.notify();
						}
					}
				});

				dialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized(quarantineLock) {
							Logger.debug("ShieldApp", "Quarantine of item failed due to insufficient drive space, user opted to cancel quarantine process");
							// Cancel tells the engine to stop with the remaining items.
							continueAfterFailure = false;
							quarantineAnswered = true;
							quarantineLock.notify();
						}
					}
				});
			} else {

				// The failed item is cast to its own type to build the message: display name for
				// apps, file path for files.
				if (failedItem.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
					dialog.setMessage(String.format(getResources().getString(R.string.quarantining_failed_message_application), ((InstalledAppItem) failedItem).getDisplayName(), quarantineError.getLocalizedMessage()));
				} else {
					dialog.setMessage(String.format(getResources().getString(R.string.quarantining_failed_message_file), ((MalwareFoundItemFile) failedItem).getFilePath(), quarantineError.getLocalizedMessage()));
				}

				dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						synchronized(quarantineLock) {
							// OK only releases the engine thread, which then gets the last value
							// of continueAfterFailure: true unless an earlier answer set it to
							// false.
							quarantineAnswered = true;
							quarantineLock.notify();
						}
					}
				});
			}

			// Every way out of the dialog notifies quarantineLock: either button, cancelling it, or a
			// BadTokenException when the activity window is gone. A path without a notify would
			// leave the engine thread blocked in onItemError.
			try {
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						synchronized(quarantineLock) {
							// Dismissing the dialog without a button counts as cancel.
							continueAfterFailure = false;
							quarantineAnswered = true;
							quarantineLock.notify();
						}
					}
				});
				dialog.show();
			} catch (WindowManager.BadTokenException ex) {
				Logger.error("ShieldApp", "Unable to display quarantine failure dialog, AlertDialog exception due to user navigating away from the activity", ex);
				synchronized(quarantineLock) {
					continueAfterFailure = false;
					quarantineAnswered = true;
					quarantineLock.notify();
				}
			}
		}
	};

	
	/*
	 * executes on the UI thread after all quarantining is completed
	 */
	private final Runnable showQuarantineResults = new Runnable() {

		@Override
		public void run() {

			String msg = "";
			// With zero failures the plain success text is shown; otherwise the count is put into
			// the failures text.
			if (failureCount==0)
				msg=getString(R.string.quarantine_results_dlg_ok);
			else {
				msg = String.format(getString(R.string.quarantine_results_dlg_some_failures),failureCount);
			}

			showNormalResults(R.string.av_quarantine_complete, msg);
			resultsShown = true;
			refreshUi();

			// More than 100 entries go to the portal in one batch call. For example, 150 entries
			// make one call, while 3 entries make three addThreatActivity calls.
			if (pendingEntries != null && pendingEntries.size() > 100) {
				PortalActivityReporter.addAvProtectionActivities(getApplicationContext(), pendingEntries);
				pendingEntries = null;
			} else if (pendingEntries != null) {
				// Entries are removed after the loop, not during it, because removing from an
				// ArrayList while a for-each loop walks it would throw.
				ArrayList<QuarantineEntry> set = new ArrayList<NewAvProtectionActivity.QuarantineEntry>();
				for (QuarantineEntry entry : pendingEntries) {
					PortalActivityReporter.addThreatActivity(getApplicationContext(), entry.name, entry.category);
					set.add(entry);
				}
				for (QuarantineEntry entry : set) {
					pendingEntries.remove(entry);
				}
				set.clear();
			}

		}
	};



	/**
	 * One quarantined file awaiting the portal report: the engine's item name and its definition
	 * category.
	 */
	protected class QuarantineEntry {
		protected String name;
		protected DefinitionCategoryEnum category;
		protected QuarantineEntry(String name, DefinitionCategoryEnum category) {
			this.name = name;
			this.category = category;
		}
	}


	@Override
	public void onProcessFinished(int failureCount) {
		// Stored in a field because showQuarantineResults runs later on the UI thread and reads it
		// there.
		this.failureCount = failureCount;
		handler.post(showQuarantineResults);
		// Called on the engine's thread, so the notification is updated without waiting for the
		// posted results.
		StatusNotifications.updateStatusNotification(this, true);
	}

	
	/*
	 * executes on a background (non-UI) thread
	 */
	@Override
	public boolean onAppQuarantined(InstalledAppItem item, QuarantineFile qFile) {
	
		// Returns true only when the package is gone after the uninstall step.
		boolean bWasRemoved = false;
		
		Logger.debug("ShieldApp", String.format("Uninstalling app %s(%s)", item.getDisplayName(), item.getPackageName()));		
		
		String packageName = item.getPackageName();
		
		// see if the app is still installed
		if (isPackageInstalled(packageName)) {
			
			// request an un-install
	        Uri packageUri = Uri.fromParts("package", packageName, null);
	        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
	        // The uninstall screen is opened with request code 1, and this thread then blocks
	        // until onActivityResult or onResume notifies uninstallLock.
	        startActivityForResult(uninstallIntent, 1);			
				
	        // wait for the uninstall activity to return
			Logger.debug("ShieldApp", "Waiting for an uninstall activity signal...");
			try {
				synchronized (uninstallLock) {
					uninstallLock.wait();
				}
			} catch (InterruptedException ignored) {
			}
			Logger.debug("ShieldApp", "Done waiting for the uninstall activity signal. Continue...");
		}

		// see if the uninstall was actually a success
		if (isPackageInstalled(packageName)) {
			
			// uninstall was canceled
			Logger.debug("ShieldApp", String.format("Uninstall failed (or user cancelled uninstall) for app %s (%s)", item.getDisplayName(), item.getPackageName()));
			if (qFile != null)
				Quarantine.removeQuarantineItem(qFile);

		} else {
			
			Logger.debug("ShieldApp", String.format("Uninstall succeeeded for app %s (%s)", item.getDisplayName(), item.getPackageName()));
			bWasRemoved = true;

			// The category defaults to Unclassified when the item has no definition metadata.
			DefinitionMetadata meta = item.getDefMetadata(this);
			DefinitionCategoryEnum cat = DefinitionCategoryEnum.Unclassified;

			if (meta != null) {
				cat = meta.getCategory();
			}

			PortalActivityReporter.addInstalledAppThreatActivity(this, item.getDisplayName(), item.getPackageName(), cat);

		}

		return bWasRemoved;
	}


	/**
	 * A NameNotFoundException leaves info null, so a missing package gives false.
	 */
	private boolean isPackageInstalled(String packageId) {
		
    	PackageManager pm = getPackageManager();
    	PackageInfo info = null;
    	try {
			info = pm.getPackageInfo(packageId,0);
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
		return (info != null);
	}


}
