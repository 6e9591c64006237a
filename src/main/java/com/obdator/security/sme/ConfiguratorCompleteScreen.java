/*
 * Final step of the setup flow: shows a completion icon and header, hides the main text, and
 * offers a Done button. onCreate starts a background task that sets PREF_CONFIGURATOR_COMPLETE,
 * reschedules alarms, starts the setup-complete service action, sets PREF_START_INITIAL_SCAN,
 * notifies all settings and refreshes portal alerts. Done opens the activity returned by
 * getConfiguratorClass and finishes this one.
 */
package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ConfiguratorCompleteScreen extends SecureActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Both frames get the width from getDialogWidth, and a frame missing from the layout is
		// skipped instead of throwing.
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
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.configurator_screen);

		ImageView icon = (ImageView) findViewById(R.id.configurator_icon);
		icon.setImageResource(R.drawable.status_complete);
		
		{
			TextView header = (TextView) findViewById(R.id.header_text);
			header.setText(R.string.configurator_complete_header);
		}
		
		{
			TextView main = (TextView) findViewById(R.id.main_text);
			// This screen has no body text, so the main text view is removed from layout instead
			// of left empty.
			main.setVisibility(View.GONE);
		}
		
		{
			TextView footer = (TextView) findViewById(R.id.footer_text);
			footer.setText(R.string.configurator_complete_footer);
		}
		
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setText(R.string.done);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ConfiguratorCompleteScreen.this, getConfiguratorClass());
				startActivity(intent);
				ConfiguratorCompleteScreen.this.finish();
			}
		});

		// The task starts on every onCreate, so a recreated activity repeats all of the background
		// steps.
		completeSetup();
	}
	
	private void completeSetup()
	{
		new SetupCompleteTask().execute((Void[]) null);
	}
	
	/**
	 * The task always returns null and has no onResult override, so nothing on screen depends on
	 * when it finishes.
	 */
	private class SetupCompleteTask extends SafeAsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground2(Void... params)
		{			
			AppPreferences.putBoolean(ConfiguratorCompleteScreen.this, "PREF_CONFIGURATOR_COMPLETE", true);
			
			AlarmScheduler.rescheduleAlarms(ConfiguratorCompleteScreen.this);
			
			Intent intent = new Intent("ACTION_ACCOUNT_SETUP_COMPLETE");
			// Setting the package means the action is resolved only among this app's own
			// components.
			intent.setPackage(getPackageName());
			startService(intent);
			
			AppPreferences.putBoolean(ConfiguratorCompleteScreen.this, "PREF_START_INITIAL_SCAN", true);
			
			SettingChangeNotifier
				.notifyAllSettings(ConfiguratorCompleteScreen.this);
			
			PortalAlertManager.refreshAlerts(ConfiguratorCompleteScreen.this);
			
			return null;
		}
	}
}
