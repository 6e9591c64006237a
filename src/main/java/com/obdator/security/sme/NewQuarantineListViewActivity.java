/*
 * Lists the quarantine's contents, split into installed apps and files, and opens the details
 * screen for a chosen item. The quarantine is reloaded in the background on create and again on
 * the UI thread in onResume. Each reload, clear or return from a child activity ends in
 * rebuildItemLists, which refills both lists and swaps the empty text for the threat fragment.
 * onItem stores the chosen item with NewQuarantineItemDetailsActivity.setCurrentItem before
 * starting that screen, because the details screen reads the item only from that static field.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineFile;

import java.util.ArrayList;

/**
 * Lists the quarantined items.
 */
public class NewQuarantineListViewActivity extends SecureActivity implements ScanListener{

	/**
	 * Both lists hold EngineHandle wrappers rebuilt from the quarantine on every refresh:
	 * installed apps go in installedItems and every other found type in fileItems.
	 */
	private ArrayList<EngineHandle> installedItems;
	private ArrayList<EngineHandle> fileItems;
	private TextView emptyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_listview_activity);
		
		emptyText = (TextView) findViewById(R.id.threatEmptyText);
		
        installedItems = new ArrayList<EngineHandle>();
        fileItems = new ArrayList<EngineHandle>();

		// The first load runs off the UI thread. onResume always follows onCreate and reloads
		// again synchronously, so the quarantine is read twice at startup.
		new LoadListTask().execute();

		setupBreadCrumbs();

		// Records that the quarantined list, and not the ignored list, is the one being shown.
		AppPreferences.putBoolean(this, "PREF_QUARANTINED_LIST", true);
        AppPreferences.putBoolean(this, "PREF_IGNORED_LIST", false);
    }
	
	/**
	 * Reloads the quarantine and refreshes the item lists
	 */
	@Override
	protected void onResume(){
		super.onResume();
        Quarantine.reloadQuarantine();
		rebuildItemLists();
	}

	private class LoadListTask extends SafeAsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected void onResult(Boolean result) {
			super.onResult(result);
			rebuildItemLists();
			// The threat fragment is shown only when the quarantine has at least one item; with
			// zero items the empty text is shown instead.
			if (Quarantine.getQuarantineCount() > 0) {
				emptyText.setVisibility(View.GONE);
				ThreatUiHelper.showThreatFragment(getFragmentManager());
			} else {
				emptyText.setVisibility(View.VISIBLE);
				ThreatUiHelper.removeThreatFragment(getFragmentManager());
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			// Reload the quarantine off the UI thread
			Quarantine.reloadQuarantine();
			return true;
		}
		
	}
	
	private void setupBreadCrumbs(){
		// Breadcrumb
        CustomLayouts.BreadCrumbs anActionBar = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatTopBand);
		
		anActionBar.setNavigationFromResources(
                R.string.view_quarantine_title,
                R.drawable.ic_menu_back,
                createFinishListener(),
                createOptionsMenuListener()
        );
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result, whatever its request code, refreshes the lists, for example after the
		// details screen deletes or restores an item.
		rebuildItemLists();	
	}

	@Override
	public void onItem(QuarantineFile aQuarantine) {
        NewQuarantineItemDetailsActivity.setCurrentItem(aQuarantine);
		Intent intent = new Intent(getApplicationContext(), NewQuarantineItemDetailsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent,1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 3 is the one onOptionsItemSelected matches to empty the whole quarantine.
		MenuItem anItem = menu.add(0,3, 0, R.string.clear_quarantine);
        anItem.setIcon(R.drawable.ic_menu_clear);
        anItem.setShortcut('2', 'c');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only the clear item returns true; any other id falls through and returns false.
		boolean aResult = false;
        switch (item.getItemId()) {
		case 3:
			Quarantine.clearQuarantine();
			rebuildItemLists();
			aResult = true;
			break;
		}
		return aResult;
	}

	private void rebuildItemLists() {
        // Both lists are cleared before refilling, so repeated rebuilds never duplicate entries.
        if(installedItems!=null) {
            installedItems.clear();
        } else {
            installedItems = new ArrayList<EngineHandle>();
        }
        if(fileItems!=null){
            fileItems.clear();
        } else {
            fileItems = new ArrayList<EngineHandle>();
        }
        for(int i=0; i < Quarantine.getQuarantineCount(); i++) {
        	// Each index lands in exactly one list, decided by whether its found type is
        	// InstalledApp.
        	if(Quarantine.getQuarantineItem(i).getMalwareFoundType() == MalwareFoundType.InstalledApp) {
        		installedItems.add(new EngineHandle(Quarantine.getQuarantineItem(i)));
        	} else {
        		fileItems.add(new EngineHandle(Quarantine.getQuarantineItem(i)));
        	}
        }
        if (Quarantine.getQuarantineCount() > 0) {
        	emptyText.setVisibility(View.GONE);
        	ThreatUiHelper.showThreatFragment(getFragmentManager());
        } else {
        	emptyText.setVisibility(View.VISIBLE);
        	ThreatUiHelper.removeThreatFragment(getFragmentManager());
        }
	}

    @Override
    public void onItem(Object content) {
    }

}
