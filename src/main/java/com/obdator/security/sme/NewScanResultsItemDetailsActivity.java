/*
 * Shows the details of one scanned threat and hands the user's decision back to the launching
 * screen as a result code. The item comes from the static selectedItem, which setSelectedItem must
 * fill before the activity is created. The remove button passes an installed app to
 * Quarantine.startQuarantine with this activity as callback, and finishes at once for any other
 * item. The ignore button finishes directly. When an app is quarantined, onAppQuarantined opens
 * the system uninstall screen and blocks on lock until onActivityResult notifies it. It then
 * finishes through the handler with a code chosen by whether the package is still installed.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineCallback;
import com.obdator.engine.QuarantineFile;
import com.obdator.security.logging.Logger;
import com.obdator.security.sme.CustomLayouts.BreadCrumbs;

import java.util.ArrayList;

public class NewScanResultsItemDetailsActivity extends ThreatDetailActivity implements QuarantineCallback
{
    /**
     * Static, so it is shared by every instance of this activity. The remove handler clears it
     * before quarantining, so a second press does nothing.
     */
    private static MalwareFoundItem selectedItem = null;
    private CheckBox alwaysIgnoreBox;

    /**
     * Monitor shared by onAppQuarantined, which waits on it, and onActivityResult, which notifies
     * it. The wait can only end if the quarantine callback runs on a thread other than the one
     * Android uses to deliver onActivityResult.
     */
    private static Object lock = new Object();

    /**
     * Used by onAppQuarantined to post setResult and finish, because that callback runs on the
     * thread blocked in lock.wait.
     */
    private Handler handler = getHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        alwaysIgnoreBox = (CheckBox)findViewById(R.id.threatDetailCheckbox);    
        topButton.setText(getText(R.string.av_results_remove_item));
        topButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no selected item the button does nothing.
                if (selectedItem != null)
                {
                    if(selectedItem instanceof InstalledAppItem)
                    {
                        // report the quarantine action
                        AnalyticsReporter.logEvent("Antivirus: User Initiated Quarantine");

                        // The quarantine API takes a list, so the single selected app is wrapped
                        // in a one-element list.
                        final ArrayList<MalwareFoundItem> items = new ArrayList<MalwareFoundItem>();
                        items.add(getSelectedItem());
                        selectedItem = null;
                        Quarantine.startQuarantine(NewScanResultsItemDetailsActivity.this, NewScanResultsItemDetailsActivity.this, items);
                    }
                    else
                    { 		
                        // finish the activity with the remove result
                        final Intent returnIntent = getIntent();
                        // RESULT_FIRST_USER means remove. For items that are not installed apps,
                        // the launching screen is left to act on it.
                        setResult(RESULT_FIRST_USER, returnIntent); 
                        finish();
                    }
                }   		
            }
        });

        bottomButton.setText(getText(R.string.av_results_ignore_item));
        bottomButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(selectedItem != null)
                {
                    // The item goes on the ignore list and is reported only when the box is
                    // checked. Otherwise it is just dismissed with the ignore result.
                    if(alwaysIgnoreBox.isChecked())
                    {
                        IgnoreListManager.ignoreItem(getApplication(), selectedItem);
                        DefinitionMetadata defMetadata = selectedItem.getDefMetadata(NewScanResultsItemDetailsActivity.this);
                        // Falls back to Unclassified when the item has no definition metadata.
                        DefinitionCategoryEnum defCategory = DefinitionCategoryEnum.Unclassified;
                        if(defMetadata != null)
                        {
                            defCategory = defMetadata.getCategory();
                        }
                        PortalActivityReporter.reportMalwareFoundWithCategory(getApplicationContext(), selectedItem, defCategory);
                    }
                    // finish the activity with the ignore result
                    final Intent returnIntent = getIntent();
                    // RESULT_FIRST_USER+1 means ignore. Codes +2 and +3 are used for the uninstall
                    // outcomes in onAppQuarantined.
                    setResult(RESULT_FIRST_USER+1, returnIntent); 
                    finish();
                }
            }
        });

        alwaysIgnoreBox.setVisibility(View.VISIBLE);
        alwaysIgnoreBox.setText(R.string.scan_results_always_ignore_caption);

        // set up the icon and the threat name
        if(selectedItem != null)
        {
            DefinitionMetadata defMetadata = selectedItem.getDefMetadata(this);
            DefinitionCategoryEnum defCategory = DefinitionCategoryEnum.Unclassified;
            if(defMetadata != null)
            {
                defCategory = defMetadata.getCategory();
            }

            // show the threat's definition metadata
            bindMetadata(this, defMetadata);

            // populate threat category
            TextView categoryView = (TextView)findViewById(R.id.threatDetailCategory);            
            categoryView.setVisibility(View.VISIBLE);            
            categoryView.setText(getCategoryName(this, defCategory));

            // Any type other than File is cast to InstalledAppItem and shown as display name and
            // package name on two lines.
            if(selectedItem.getMalwareFoundType() == MalwareFoundType.File)
            {
                MalwareFoundItemFile mffile = (MalwareFoundItemFile)selectedItem;
                //File path
                subTitleView.setText(mffile.getFilePath());

                //File icon
                iconView.setImageResource(R.drawable.file);
            }
            else
            {
                InstalledAppItem iai = (InstalledAppItem)selectedItem;

                subTitleView.setText(iai.getDisplayName() + "\n" + iai.getPackageName());

                if (iai.getIcon(this) != null)
                {
                    iconView.setImageDrawable(iai.getIcon(this));
                }
                else  //Default icon
                {
                    iconView.setImageResource(R.drawable.file);
                }
            }
        }

        setupBreadCrumbs();
    }

    private void setupBreadCrumbs()
    {
        BreadCrumbs bcView = (BreadCrumbs) findViewById(R.id.threatDetailTopBand);
        bcView.setNavigationFromResources(R.string.item_details_title, R.drawable.ic_menu_back, createFinishListener());
    }

    public static synchronized void setSelectedItem(MalwareFoundItem inSelectedItem)
    {
        selectedItem = inSelectedItem;
    }

    public static synchronized MalwareFoundItem getSelectedItem()
    {
        return selectedItem;
    }
    
    /**
     * Returns false when PackageManager throws NameNotFoundException. Flags 0 asks for no extra
     * package details.
     */
    private boolean isPackageInstalled(String packagename) 
    {
        boolean installed;
        try
        {
            installed = getPackageManager().getPackageInfo(packagename, 0) != null;
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }

        return installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //release the lock.
        
        synchronized(lock) {
            // Wakes the thread waiting in onAppQuarantined whatever the request or result code.
            // That thread then decides the outcome by checking whether the package still exists.
            lock.notify();
        }
    }    

	@Override
	public void onProcessStarted() {
	}

	@Override
    public boolean onAppQuarantined(InstalledAppItem appItem, QuarantineFile qFile)
    {
	    // Stays true unless the package is still installed after the uninstall attempt.
	    boolean success = true;
        Logger.debug("WebrootSecurity", String.format("Uninstalling app %s(%s)", appItem.getDisplayName(), appItem.getPackageName()) );
        String packageName = appItem.getPackageName();

        // check that the package is still installed
        if(isPackageInstalled(packageName))
        {
            // pop open the system uninstall activity
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.fromParts("package", packageName, null)); 
            // Request code 1 is not inspected in onActivityResult; any returning activity releases
            // the wait.
            startActivityForResult(intent, 1);

            // wait for uninstall activity to signal us...
            Logger.debug("WebrootSecurity", "Waiting for an uninstall activity signal...");
            try 
            {
                synchronized(lock)
                {
                    // Blocks this thread until onActivityResult calls lock.notify after the
                    // uninstall screen closes.
                    lock.wait();
                }
            }
            catch (InterruptedException ie)
            {
                // Do nothing...
            }

            Logger.debug("WebrootSecurity", "Done waiting for the uninstall activity signal. Continue...");
        }

        //if the threat is still installed
        if (isPackageInstalled(packageName))
        {
            Logger.debug("WebrootSecurity", String.format("Uninstall failed (or user cancelled uninstall) for app %s (%s)", appItem.getDisplayName(), appItem.getPackageName()) );

            // we didn't uninstall the threat
            if(qFile != null)
            {
                // The app was not removed, so its quarantine record, when one exists, is dropped.
                Quarantine.removeQuarantineItem(qFile);
            }
            success = false;
            
            
            // finish the activity on the UI thread
            handler.post(new Runnable() {
                public void run()
                {
	                final Intent returnIntent = getIntent();
	                // RESULT_FIRST_USER+2 tells the caller the app is still installed.
	                setResult(RESULT_FIRST_USER+2, returnIntent); 
	                finish();
	            }
            });
        }
        else
        {
            Logger.debug("WebrootSecurity", String.format("Uninstall succeeeded for app %s (%s)", appItem.getDisplayName(), appItem.getPackageName()) );
            
            // adding the portal threat
            DefinitionMetadata defMetadata = appItem.getDefMetadata(this);
            final DefinitionCategoryEnum defaultCategory = DefinitionCategoryEnum.Unclassified;
            DefinitionCategoryEnum defCategory = (defMetadata != null) ? defMetadata.getCategory() : defaultCategory;
            // Only a confirmed removal is reported, with the category falling back to Unclassified
            // when metadata is missing.
            PortalActivityReporter.addInstalledAppThreatActivity(this, appItem.getDisplayName(), appItem.getPackageName(), defCategory);

            // finish the activity on the UI thread
            handler.post(new Runnable() {
                public void run()
                {
		            final Intent returnIntent = getIntent();
		            // RESULT_FIRST_USER+3 tells the caller the app was uninstalled.
		            setResult(RESULT_FIRST_USER+3, returnIntent); 
		            finish();
	            }
            });
        }

        return success;
    }
	
	@Override
	public boolean onItemError(MalwareFoundItem item, Exception e) {
		// Returns false for every item error and does nothing else.
		return false;
	}
	
	@Override
	public void onItemProgress(MalwareFoundType mftype, String s, int i) {
	}

	@Override
	public void onProcessFinished(int i) {
	}
	
	
}
