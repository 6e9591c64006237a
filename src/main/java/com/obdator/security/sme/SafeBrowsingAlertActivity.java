package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obdator.engine.browser.BlockedUrlStore;
import com.obdator.engine.urlcheck.UrlCategory;
import com.obdator.engine.urlcheck.UrlCheckListener;
import com.obdator.engine.urlcheck.UrlIgnoreList;
import com.obdator.engine.urlcheck.UrlReporter;
import com.obdator.engine.urlcheck.UrlReputationCache;
import com.obdator.engine.urlcheck.UrlStatus;
import com.obdator.security.logging.Logger;

public class SafeBrowsingAlertActivity extends StatusActivity
{
	private String url;
	private String originalUrl;
	private UrlStatus threatResult;
	private boolean secureWeb = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupAlert();
	}

	@Override
	protected int getStatusLineCount()
	{
		return 1;
	}

	@Override
	protected int getButtonCount()
	{
		return 3;
	}

	@Override
	protected int getCheckboxCount()
	{
		return 0;
	}

	@Override
	public void onBackPressed()
	{
	}

	private void setupAlert()
	{
		Bundle extras = getIntent().getExtras();
		if(extras == null)
		{
			// Without extras there is nothing to show, so close without an alert.
			Logger.error("MobileGuard", "SafeBrowsingAlertActivity.setupAlert extras bundle is null. Bailing out without an alert...");
			finish();
			return;
		}

		// Get extras
		this.url = extras.getString("url");
		originalUrl = extras.getString("originalUrl");
		this.threatResult = (UrlStatus)extras.getSerializable("result");
		secureWeb = extras.getBoolean("secureWeb");
		// Adjust the color based on the threat
		if(threatResult == UrlStatus.Suspicious)
		{
			this.statusImage.setImageResource(R.drawable.statusyellow);
			getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
		}
		else
		{
			this.statusImage.setImageResource(R.drawable.statusred);
			getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
		}

		this.statusText.setText(String.format(getResources().getString(R.string.alert_safe_browsing_status), Uri.decode(url)));

		if(threatResult == UrlStatus.Suspicious)
			this.statusLines[0].setText(R.string.alert_safe_browsing_line1_suspicious);
		else
			this.statusLines[0].setText(R.string.alert_safe_browsing_line1_bad);

		// Button 1 - Block
		this.buttons[0].setText(R.string.alert_safe_browsing_button1);
		this.buttons[0].setVisibility(View.VISIBLE);
		this.buttons[0].setOnClickListener(this.blockClickListener);

		// Button 2 - Allow
		this.buttons[1].setText(R.string.alert_safe_browsing_button2);
		this.buttons[1].setOnClickListener(this.allowClickListener);
		this.buttons[1].setVisibility(View.VISIBLE);

		// Button 3 - Report
		this.buttons[2].setText(R.string.alert_safe_browsing_button3);
		this.buttons[2].setOnClickListener(this.reportClickListener);
		this.buttons[2].setVisibility(View.VISIBLE);
	}

	View.OnClickListener blockClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Redirect the browser to the blocking page, then close the activity.
			redirectBrowser(true);
			finish();
		}
	};

	View.OnClickListener allowClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Record the url as temporarily ignored (for five minutes, as the engine's temporary app ignore)
			UrlReputationCache.addToIgnoreList(url, 5 * 60 * 1000L);
			AnalyticsReporter.logTemporarilyIgnoredUrl(url);

			// Redirect the browser back to the url it started with, then close the activity.
			redirectBrowser(false);
			finish();
		}
	};

	View.OnClickListener reportClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Report the submitted url
			String urlToReport = url;

			// if known bad page keep the page name, otherwise strip everything after the first / and a leading www.
			if(threatResult != UrlStatus.KnownBadPage)
			{
				if (urlToReport != null) {
					boolean hasPage = urlToReport.indexOf("/") > 0;
					if(hasPage) {
						int endIndex = urlToReport.indexOf("/");
						urlToReport = urlToReport.substring(0, endIndex);
					}
					if (urlToReport.startsWith("www.")) {
						urlToReport = urlToReport.substring(4);
					}
				}
			}
			UrlReporter.reportUrl(getApplicationContext(), urlToReport, threatResult, threatResult != UrlStatus.KnownBadPage);

			// Add this url to the ignored list
			UrlIgnoreList.add(getApplicationContext(), url, threatResult);
			AnalyticsReporter.logIgnoredUrl(url);

			// Redirect the browser back to the url it started with, then close the activity.
			redirectBrowser(false);
			finish();
		}
	};

	private void redirectBrowser(boolean block)
	{
		// Service to redirect the browser
		Intent service = new Intent(getApplicationContext(), ScanService.class);

		// Set action
		service.setAction("ACTION_REDIRECT_BROWSER");

		// Lock down to my package
		service.setPackage(getApplicationContext().getPackageName());

		// If blocking, set the url to the home page. Otherwise, set the url to the original url.
		if(block)
			service.putExtra("url", BlockedUrlStore.getBlockUrl(this));
		else
			service.putExtra("url", originalUrl);

		// Set the indicator to BLOCK or not.
		service.putExtra("block", block);

        // Set whether the alert came from Secure Web.
        service.putExtra("isFromSecureWeb", secureWeb);

		// Fire the service.
		startService(service);
	}

	/**
	 * Starts this alert for each URL the web shield blocks: "url" is the URL without scheme and
	 * query, "originalUrl" the one the browser opened.
	 */
	static class BlockedUrlListener implements UrlCheckListener
	{
		private final Context context;

		BlockedUrlListener(Context context)
		{
			this.context = context.getApplicationContext();
		}

		@Override
		public boolean shouldBlock(String url, UrlStatus status)
		{
			return true;
		}

		@Override
		public void onBlocked(String url, UrlStatus status)
		{
			Intent alert = new Intent(context, SafeBrowsingAlertActivity.class);
			alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alert.putExtra("url", BlockedUrlStore.stripQuery(url));
			alert.putExtra("originalUrl", url);
			alert.putExtra("result", status);
			context.startActivity(alert);
		}

		@Override
		public boolean onClassified(String url, UrlStatus status, UrlCategory[] categories, int reputation)
		{
			return true;
		}
	}
}
