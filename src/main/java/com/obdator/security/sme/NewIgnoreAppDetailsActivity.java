/*
 * Shows the details of one ignored app and lets the user take it off the ignore list. The app to
 * show is held in a static field, and setIgnoredApp must fill it before the activity starts; the
 * list screen does this just before launching it. The inherited detail layout's top button removes
 * the entry through IgnoreListManager and closes the screen, and the bottom button is hidden.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.IgnoredAppItem;

public class NewIgnoreAppDetailsActivity extends ThreatDetailActivity
{
  /**
   * Shared by every instance and never cleared here, so it keeps the last app set. When it is
   * null, the screen shows only the buttons and breadcrumbs.
   */
  private static IgnoredAppItem ignoredApp = null;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // No bottom button
    bottomButton.setVisibility(View.GONE);

    // The top button removes the app from the ignore list.
    topButton.setOnClickListener(
        new View.OnClickListener()
        {
          @Override
          public void onClick(View arg0)
          {
            if(ignoredApp != null)
            {
              IgnoreListManager.removeAppEntry(getApplicationContext(), ignoredApp);
              NewIgnoreAppDetailsActivity.this.finish();
            }
          }
        });
    topButton.setText(getText(R.string.stop_ignoring_item));

    if(ignoredApp != null)
    {
      TextView t = (TextView)findViewById(R.id.threatDetailCategory);
      t.setVisibility(View.VISIBLE);

      // Metadata may be null. The category then falls back to Unclassified, and bindMetadata is
      // still called with the null.
      DefinitionMetadata d = ignoredApp.getDefinitionMetadata(this);

      if(d != null)
        t.setText(getCategoryName(getApplicationContext(), d.getCategory()));
      else
        t.setText(getCategoryName(getApplicationContext(), DefinitionCategoryEnum.Unclassified));

      bindMetadata(this, d);

      subTitleView.setText(ignoredApp.getDisplayName() + "\n" + ignoredApp.getPackageName());
      // getIcon is called twice; a null icon falls back to the default app drawable.
      if(ignoredApp.getIcon(getApplicationContext()) != null)
      {
        iconView.setImageDrawable(ignoredApp.getIcon(getApplicationContext()));
      }
      else
      {
        iconView.setImageResource(R.drawable.default_app_icon);
      }
    }

    setupBreadCrumbs();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Any return from a launched screen closes this one, whatever the result code.
    this.finish();
  }

  private void setupBreadCrumbs()
  {
    CustomLayouts.BreadCrumbs topBand  = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatDetailTopBand);
    
    topBand.setNavigationFromResources(R.string.item_details_title, R.drawable.ic_menu_back, this.createFinishListener());
  }
  
  public synchronized static void setIgnoredApp(IgnoredAppItem ignoredApp)
  {
    NewIgnoreAppDetailsActivity.ignoredApp = ignoredApp;
  }
}
