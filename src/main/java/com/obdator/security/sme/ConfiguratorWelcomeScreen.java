/*
 * First setup screen: shows the top banner and welcome texts and sets PREF_CONFIGURATOR_STARTED.
 * Each onResume with no check running starts an IncompatibilityCheckTask, and onPause dismisses
 * its dialog, cancels it and clears the field. Next becomes visible only when the task calls
 * onIncompatible; pressing it sets PREF_CONFIGURATOR_WELCOMED and opens AccountCreationActivity.
 * onComplete starts the check again when it did not complete.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfiguratorWelcomeScreen extends SecureActivity implements IncompatibilityCheckTask.ResultListener, UninstallTask.CompletionListener
{
	/**
	 * The running check, or null when none is running; onResume, onPause and onComplete all read
	 * and reset it.
	 */
	private IncompatibilityCheckTask portalTask = null;
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		setContentView(R.layout.configurator_screen);
		
		// show the top banner on the welcome screen
		{
			LinearLayout topBanner = (LinearLayout) findViewById(R.id.top_banner);
			topBanner.setVisibility(View.VISIBLE);
		}
		
		{
			TextView header = (TextView) findViewById(R.id.header_text);
			header.setText(R.string.configurator_welcome_header);
		}
		
		{
			TextView text = (TextView) findViewById(R.id.main_text);
			text.setText(R.string.configurator_welcome_text);
		}
		
		{
			TextView footer = (TextView) findViewById(R.id.footer_text);
			footer.setText(R.string.configurator_welcome_footer);
		}
		
		AppPreferences.putBoolean(this, "PREF_CONFIGURATOR_STARTED", true);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The null test keeps a second check from starting when the screen resumes while one is
		// still running.
		if (portalTask == null)
		{
			portalTask = new IncompatibilityCheckTask(this, true, this);
			portalTask.execute();
		}
		
		if (isLargeTablet(this))
		{
			// set a fixed width on large tablets
			View bodyFrame = findViewById(R.id.body_frame);
			if (bodyFrame != null)
			{
				ViewGroup.LayoutParams currParam = bodyFrame.getLayoutParams();
				currParam.width = getDialogWidth(this);
				bodyFrame.setLayoutParams(currParam);
			}
			View buttonFrame = findViewById(R.id.button_frame);
			if (buttonFrame != null)
			{
				ViewGroup.LayoutParams currParam = buttonFrame.getLayoutParams();
				currParam.width = getDialogWidth(this);
				buttonFrame.setLayoutParams(currParam);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Cancelling on pause keeps the task's dialog from outliving the window, and clearing the
		// field makes the next onResume start a new check.
		if (portalTask != null)
		{
			portalTask.dismissDialog();
			portalTask.cancelTask();
			portalTask = null;
		}
	}

	@Override
	public void onIncompatible(String message) {
		// Next stays hidden in the layout until this callback runs, so the user cannot move on
		// before the check reports back.
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The application context is used because this activity finishes right after
				// starting the next screen.
				AppPreferences.putBoolean(getApplicationContext(), "PREF_CONFIGURATOR_WELCOMED", true);
				
				Intent i = new Intent(getApplicationContext(), AccountCreationActivity.class);
				startActivity(i);
				
				finish();
			}
		});
	}

	@Override
	public void onComplete(Boolean completed) {
		// A check that did not complete is started again right away while the screen is active. After a
		// completed check the field is cleared, so the next onResume runs a new one.
		if (!completed && portalTask != null) {
			portalTask = null;
			portalTask = new IncompatibilityCheckTask(this, true, this);
			portalTask.execute();
		} else {
			portalTask = null;
		}
	}
}
