/*
 * Setup step that guides the user to meet one device policy, a strong enough password or a
 * compliant screen lock timeout, selected by the string extra under policyTypeExtraKey. Next opens
 * the system new-password screen or DeviceLockTimeRemediation for a result. On return the actual
 * device state is checked instead of the result code: a met password policy leads to a fresh
 * instance of this screen for the timeout when that is still not compliant, or else to
 * ConfiguratorCompleteScreen. If the policy is still unmet, this screen stays so the user can try
 * again.
 */
package com.obdator.security.sme;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.sme.admin.DevicePolicy;

public class ConfiguratorPolicyScreen extends SecureActivity
{
	/**
	 * Intent key shared by the launching code and onCreate; both must read this same field.
	 */
	public static String policyTypeExtraKey = "";
	
	/**
	 * Request codes that tell onActivityResult which remediation screen returned.
	 */
	private final static int REQUEST_CHANGE_PASSWORD = 1;
	private final static int REQUEST_CHANGE_TIMEOUT = 2;
	
	private String policyType = "";
	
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

		// Callers must supply the extra: there is no null fallback here, and a null value would
		// make the equals call throw.
		policyType = getIntent().getStringExtra(policyTypeExtraKey);
		
		if (policyType.equals("SetPassword"))
		{
			{
				TextView header = (TextView) findViewById(R.id.header_text);
				header.setText(R.string.configurator_policy_password_header);
			}
			
			{
				TextView text = (TextView) findViewById(R.id.main_text);
				// The minimum length preference fills the string's argument, so a stored 6 is
				// shown as the required length of 6.
				text.setText(getString(R.string.configurator_policy_password_text, AppPreferences.getIntOrDefault(this, "PREF_MINIMUM_PASSWORD_LENGTH")));
			}
			
			{
				TextView footer = (TextView) findViewById(R.id.footer_text);
				footer.setText(R.string.configurator_policy_password_footer);
			}
		}
		else if (policyType.equals("SetScreenTimeout"))
		{
			{
				TextView header = (TextView) findViewById(R.id.header_text);
				header.setText(R.string.configurator_policy_screentimeout_header);
			}
			
			{
				TextView text = (TextView) findViewById(R.id.main_text);
				text.setText(R.string.configurator_policy_screentimeout_text);
			}
			
			{
				TextView footer = (TextView) findViewById(R.id.footer_text);
				footer.setText(R.string.configurator_policy_screentimeout_footer);
			}
		}
		
		// For a type matching neither value, the layout's default texts remain and Next does
		// nothing.
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (policyType.equals("SetPassword"))
				{
					Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
					startActivityForResult(intent, REQUEST_CHANGE_PASSWORD);
				}
				else if (policyType.equals("SetScreenTimeout"))
				{
					Intent i = new Intent(ConfiguratorPolicyScreen.this, DeviceLockTimeRemediation.class);
					startActivityForResult(i, REQUEST_CHANGE_TIMEOUT);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_PASSWORD)
		{
			// resultCode is not checked; the device password itself is checked
			if (DevicePolicy.isDevicePasswordStrongEnough(this))
			{
				if (!DevicePolicy.isLockTimeoutCompliant(this))
				{
					// The timeout step is a new instance of this same screen with
					// SetScreenTimeout, and this instance finishes so Back does not return to the
					// password step.
					Intent i = new Intent(ConfiguratorPolicyScreen.this, ConfiguratorPolicyScreen.class);
					i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetScreenTimeout");
					startActivity(i);
					
					finish();
				}
				else
				{
					{
						// Both requirements are met, so the flow goes straight to completion.
						Intent i = new Intent(this, ConfiguratorCompleteScreen.class);
						startActivity(i);
						
						finish();
					}
				}
			}
		}
		else if (requestCode == REQUEST_CHANGE_TIMEOUT)
		{
			// resultCode is not checked; the lock timeout itself is checked
			if (DevicePolicy.isLockTimeoutCompliant(this))
			{
				Intent i = new Intent(this, ConfiguratorCompleteScreen.class);
				startActivity(i);
				
				finish();
			}
		}
	}
}
