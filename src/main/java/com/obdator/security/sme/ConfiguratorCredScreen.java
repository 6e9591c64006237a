package com.obdator.security.sme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.sme.admin.FailedLoginWipePolicy;
import com.obdator.security.sme.admin.LDPLoginActivity;
import com.obdator.security.sme.license.LicenseAuthenticator;
import com.obdator.security.sme.lockdown.LockStatusChecker;
import com.obdator.security.sme.lockdown.LockdownPolicy;
import com.obdator.security.sme.lockdown.LostDeviceLockdown;
import com.obdator.security.sme.login.LoginAttemptState;
import com.obdator.security.account.PersistenceManager;

public class ConfiguratorCredScreen extends SecureActivity
{
	/**
	 * Request code for the LDPLoginActivity launch, matched again in onActivityResult.
	 */
	private final static int REQUEST_CREATE_CREDS = 1;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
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
		
		{
			ImageView icon = (ImageView) findViewById(R.id.configurator_icon);
			icon.setVisibility(View.GONE);
		}
		
		{
			TextView header = (TextView) findViewById(R.id.header_text);
			header.setText(R.string.configurator_cred_header);
		}
		
		{
			TextView text = (TextView) findViewById(R.id.main_text);
			if (DeviceAdminHelper.isAlwaysSupported())
				text.setText(R.string.configurator_cred_da_text);
			else
				text.setText(R.string.configurator_cred_no_da_text);
		}
		
		{
			TextView footer = (TextView) findViewById(R.id.footer_text);
			footer.setText(R.string.configurator_cred_footer);
		}
		
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The lockdown components and the LoginAttemptState store are installed only when
				// launchLoginScreen reports false; either way LDPLoginActivity is opened next.
				if (!LockDownActivity.launchLoginScreen())
				{
					LockDownActivity.configure(MainActivity.class,
							new LostDeviceLockdown(),
							new LockdownPolicy(),
							LicenseAuthenticator.getInstance(),
							new LockStatusChecker(),
							new FailedLoginWipePolicy());

					PersistenceManager.setStore(new LoginAttemptState(getApplicationContext()));
				}
	
				Intent i = new Intent(ConfiguratorCredScreen.this, LDPLoginActivity.class);
				// These extras put LDPLoginActivity into credentials setup with a forced reset.
				i.putExtra("CredentialsAction", "CredentialsSetup");
				i.putExtra("ForceReset", true);
				startActivityForResult(i, REQUEST_CREATE_CREDS);
			}

		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, and cancelled results for this one, are ignored.
		if (requestCode == REQUEST_CREATE_CREDS)
		{
			if (resultCode == RESULT_OK)
			{
				// The flag is saved before moving on, so later routing in ConfiguratorDAScreen
				// sees that credentials are already set.
				AppPreferences.putBoolean(this, "PREF_CONFIGURATOR_CRED_SET", true);
				Intent i = new Intent(ConfiguratorCredScreen.this, ConfiguratorCompleteScreen.class);
				startActivity(i);
				
				finish();
			}
		
		}
	}
}
