/*
 * Shows one ignored file's category, metadata and path, and lets the user remove it from the
 * ignore list. Like the app details screen, it reads its item from a static field that
 * setIgnoredFile must set before launch. The top button removes the entry and finishes.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.IgnoredFileItem;

public class NewIgnoreFileDetailsActivity extends ThreatDetailActivity
{
  /**
   * Static so the list screen can hand over the item without an intent extra; it stays set after
   * this screen closes.
   */
  private static IgnoredFileItem ignoredFile = null;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // No bottom button
    bottomButton.setVisibility(View.GONE);

    // The top button removes the file from the ignore list.
    topButton.setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View arg0)
          {
            if(ignoredFile != null)
            {
              IgnoreListManager.removeFileEntry(getApplicationContext(), ignoredFile);
              NewIgnoreFileDetailsActivity.this.finish();
            }
          }
        });
    topButton.setText(getText(R.string.stop_ignoring_item));


    if(ignoredFile != null)
    {
      TextView t = (TextView)findViewById(R.id.threatDetailCategory);
      t.setVisibility(View.VISIBLE);

      // Fallback category used when the file has no definition metadata.
      DefinitionCategoryEnum d = DefinitionCategoryEnum.Unclassified;
      DefinitionMetadata     md = ignoredFile.getDefinitionMetadata(this);
      t.setText(getCategoryName(this, (md != null) ? md.getCategory() : d));

      bindMetadata(this, md);
      
      subTitleView.setText(ignoredFile.getFilePath());
      // Files always get the generic file icon rather than a per-item one.
      iconView.setImageResource(R.drawable.file);
    }

    setupBreadCrumbs();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Returning from any child screen, with any result, closes this screen too.
    this.finish();
  }

  private void setupBreadCrumbs()
  {
    CustomLayouts.BreadCrumbs topBand  = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatDetailTopBand);
    
    topBand.setNavigationFromResources(R.string.item_details_title, R.drawable.ic_menu_back, this.createFinishListener());
  }
  
  public synchronized static void setIgnoredFile(IgnoredFileItem ignoredFile)
  {
    NewIgnoreFileDetailsActivity.ignoredFile = ignoredFile;
  }
}
