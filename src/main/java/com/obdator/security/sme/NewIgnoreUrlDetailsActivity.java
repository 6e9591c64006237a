/*
 * Shows one ignored URL with a description chosen by its threat type, and lets the user remove it
 * from the URL ignore list. Unlike the app and file screens, it inflates the detail layout itself
 * and looks up its own views. The URL comes from a static field that setIgnoredUrl must fill
 * before the activity starts. The top button removes the entry by its URL string and finishes.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.engine.urlcheck.ScanCounter;
import com.obdator.engine.urlcheck.UrlIgnoreList;

public class NewIgnoreUrlDetailsActivity extends SecureActivity
{
  /**
   * Static handoff from the list screen; it outlives this activity and is not cleared on removal.
   */
  private static ScanCounter ignoredUrl = null;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView iconView;
  private TextView  descriptionView;
  private Button topButton;
  private Button bottomButton;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.threat_item_details);
    
    // Record screens.
    titleView = (TextView)findViewById(R.id.threatDetailTitle);
    subtitleView = (TextView)findViewById(R.id.threatDetailSubTitle);
    iconView = (ImageView)findViewById(R.id.threatDetailIcon);
    descriptionView = (TextView)findViewById(R.id.threatDetailDescription);
    topButton = (Button)findViewById(R.id.threatDetailTopButton);
    bottomButton = (Button)findViewById(R.id.threatDetailBottomButton);

    // No bottom button
    bottomButton.setVisibility(View.GONE);

    // The top button removes the URL from the ignore list.
    topButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        if(ignoredUrl != null)
        {
          // Removal is keyed on the URL string, not on the ScanCounter object itself.
          UrlIgnoreList.removeEntry(getApplicationContext(), ignoredUrl.getUrl());
          NewIgnoreUrlDetailsActivity.this.finish();
        }
      }
    });

    topButton.setText(getText(R.string.stop_ignoring_item));
    
    if(ignoredUrl != null)
    {
      // The URL itself becomes the bold 24dip title, and the subtitle is hidden.
      titleView.setTypeface(Typeface.DEFAULT_BOLD);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f);
      titleView.setText(ignoredUrl.getUrl());
      subtitleView.setVisibility(View.GONE);
      iconView.setImageResource(R.drawable.file);
    }

    if(ignoredUrl != null)
    {
      // Known bad page, known bad domain, suspicious and phishing each get their own text. Any
      // other threat type falls back to the known-bad-page description.
      switch(ignoredUrl.getThreatType())
      {
        case KnownBadPage:
          descriptionView.setText(getText(R.string.ignore_url_known_bad_page_description));
          break;

        case KnownBadDomain:
          descriptionView.setText(getText(R.string.ignore_url_known_bad_domain_description));
          break;

        case Suspicious:
          descriptionView.setText(getText(R.string.ignore_url_suspicious_description));
          break;

        case Phishing:
          descriptionView.setText(getText(R.string.ignore_url_phishing_description));
          break;

        default:
          descriptionView.setText(getText(R.string.ignore_url_known_bad_page_description));
          break;
      }
    }

    setupBreadCrumbs();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Any child screen's return closes this screen as well, regardless of result.
    this.finish();
  }

  private void setupBreadCrumbs()
  {
    CustomLayouts.BreadCrumbs topBand  = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatDetailTopBand);
    topBand.setNavigationFromResources(R.string.item_details_title, R.drawable.ic_menu_back, this.createFinishListener());
  }
  
  /**
   * Must be called before this activity is started. It is synchronized on the class, like the
   * other details screens' setters.
   */
  public synchronized static void setIgnoredUrl(ScanCounter ignoredUrl)
  {
    NewIgnoreUrlDetailsActivity.ignoredUrl = ignoredUrl;
  }
}
