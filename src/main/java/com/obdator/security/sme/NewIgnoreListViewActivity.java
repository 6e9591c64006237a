/*
 * Lists either the ignored apps and files or the ignored URLs, chosen once in onCreate from the
 * launching intent. Each time the screen resumes or a details screen returns, refreshList rebuilds
 * the holder lists from IgnoreListManager or UrlIgnoreList. It then switches between the empty
 * caption and the threat fragment. Tapping an item arrives through onItem, which hands the item to
 * the matching details activity's static setter and starts that activity for a result. The details
 * screen removes the entry and finishes, so the refresh on return drops it. The options menu adds
 * one entry that clears whichever list is shown.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.QuarantineFile;
import com.obdator.engine.urlcheck.UrlIgnoreList;

import java.util.ArrayList;

public class NewIgnoreListViewActivity extends SecureActivity implements ScanListener
{
  private TextView                emptyText = null;
  /**
   * Only the fields matching showingUrlList are created and the others stay null, so refreshList
   * must branch on the same flag.
   */
  private ArrayList<ResultHolder> malwareItems = null;
  private ArrayList<StatusHolder> fileItems = null;
  private ArrayList<ScanResultHolder> urlItems = null;
  private int                     titleResId = 0;
  private boolean                 showingUrlList = false;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.threat_listview_activity);

    // Setup the empty text.
    emptyText = (TextView)this.findViewById(R.id.threatEmptyText);

    // Determine which list we need to display, URLs or Malware
    if((getIntent() != null) && (getIntent().getExtras() != null))
    {
      // Only the key's presence matters; its value is never read. With no intent or no extras, the
      // malware lists are shown.
      showingUrlList = getIntent().getExtras().containsKey("urlIgnoreList");
    }

    if(showingUrlList == false)
    {
      malwareItems = new ArrayList<ResultHolder>();
      fileItems = new ArrayList<StatusHolder>();
      titleResId = R.string.malware_ignore_list_title;
    }
    else
    {
      urlItems = new ArrayList<ScanResultHolder>();
      titleResId = R.string.url_ignore_list_title;
    }

    // Set the empty caption.
    emptyText.setText(R.string.empty_ignore_list);
    
    // Set up the top band.
    setupBreadCrumbs();
    
    // Mark the ignore list as the one being shown.
    AppPreferences.putBoolean(this, "PREF_QUARANTINED_LIST", false);
    // The quarantine flag is cleared alongside, so the two preferences do not both read true at
    // this point.
    AppPreferences.putBoolean(this, "PREF_IGNORED_LIST", true);
    
    // The fragment is added up front; the first refreshList from onResume removes it again if the
    // chosen list is empty.
    ThreatUiHelper.showThreatFragment(getFragmentManager());
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    refreshList();
  }
  
  /**
   * Set up the top band navigation.
   *
   */
  private void setupBreadCrumbs()
  {
    CustomLayouts.BreadCrumbs topBand  = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatTopBand);
    
    topBand.setNavigationFromResources(titleResId, R.drawable.ic_menu_back, this.createFinishListener(), this.createOptionsMenuListener());
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Runs after any details screen returns, so an entry removed there disappears from the list.
    refreshList();
  }

  @Override
  public void onItem(QuarantineFile changedFile)
  {
    // Ignore
  }
  
  @Override
  public void onItem(Object obj)
  {
    // Matching uses the exact runtime class, so a subclass of a holder type is not dispatched, and
    // unmatched objects are ignored.
    if(obj.getClass() == ResultHolder.class)
    {
      NewIgnoreAppDetailsActivity.setIgnoredApp(((ResultHolder)obj).getItem());
      Intent myIntent = new Intent(getApplicationContext(), NewIgnoreAppDetailsActivity.class);
      startActivityForResult(myIntent, 1);
    }
    else if(obj.getClass() == StatusHolder.class)
    {
      NewIgnoreFileDetailsActivity.setIgnoredFile(((StatusHolder)obj).getNode());

      Intent myIntent = new Intent(getApplicationContext(), NewIgnoreFileDetailsActivity.class);
      startActivityForResult(myIntent, 1);
    }
    else if(obj.getClass() == ScanResultHolder.class)
    {
      NewIgnoreUrlDetailsActivity.setIgnoredUrl(((ScanResultHolder)obj).getScanItem());
      Intent myIntent = new Intent(getApplicationContext(), NewIgnoreUrlDetailsActivity.class);
      startActivityForResult(myIntent, 1);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    // Add the clear list item
    MenuItem clear = menu.add(Menu.NONE, 2, Menu.NONE, R.string.clear_ignore_list);
    clear.setIcon(R.drawable.ic_menu_clear);
    clear.setShortcut('1', 'c');

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle all of the possible menu actions.
    super.onOptionsItemSelected(item);

    switch(item.getItemId())
    {
      // Item 2 is the clear entry added in onCreateOptionsMenu. It clears only the list currently
      // shown and then refreshes.
      case 2:
        if(showingUrlList == false)
          IgnoreListManager.clearIgnoreLists(getApplicationContext());
        else
          UrlIgnoreList.clearAll(getApplicationContext());
        refreshList();
        return true;
    }

    return false;
  }
  
  private void refreshList()
  {
    if(showingUrlList == false)
    {
      malwareItems.clear();
      fileItems.clear();
      
      // Add all the ignored apps
      for(int i = 0; i < IgnoreListManager.getAppIgnoreCount(getApplicationContext()); i++)
      {
        ResultHolder h = new ResultHolder(IgnoreListManager.getAppIgnoreAt(getApplicationContext(), i));
        malwareItems.add(h);
      }
      
      // Add all the ignored files
      for(int i = 0; i < IgnoreListManager.getFileIgnoreCount(getApplicationContext()); i++)
      {
        StatusHolder h = new StatusHolder(IgnoreListManager.getFileIgnoreAt(getApplicationContext(), i));
        fileItems.add(h);
      }
      
      // Example: two ignored apps and no files give a count of 2, so the caption is hidden and the
      // fragment shown. Zero of both shows the caption and removes the fragment.
      if((IgnoreListManager.getAppIgnoreCount(getApplicationContext()) != 0) ||
         (IgnoreListManager.getFileIgnoreCount(getApplicationContext()) != 0))
      {
        emptyText.setVisibility(View.GONE);

        ThreatUiHelper.showThreatFragment(getFragmentManager());
      }
      else
      {
        // Show the empty caption
        emptyText.setVisibility(View.VISIBLE);
        
        ThreatUiHelper.removeThreatFragment(getFragmentManager());
      }
    }
    else
    {
      urlItems.clear();

      // Add all the ignored urls
      for(int i = 0; i < UrlIgnoreList.getCount(getApplicationContext()); i++)
      {
        ScanResultHolder h = new ScanResultHolder(UrlIgnoreList.getAt(getApplicationContext(), i));
        urlItems.add(h);
      }

      // The URL branch follows the same rule, using the URL ignore count alone.
      if(UrlIgnoreList.getCount(getApplicationContext()) != 0)
      {
        emptyText.setVisibility(View.GONE);

        ThreatUiHelper.showThreatFragment(getFragmentManager());
      }
      else
      {
        // Show the empty caption
        emptyText.setVisibility(View.VISIBLE);
        
        ThreatUiHelper.removeThreatFragment(getFragmentManager());
      }
    }
  }
}
