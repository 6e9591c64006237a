/*
 * Setup step that either asks for device administration or fetches the portal policy, chosen by
 * the string extra under flowExtraKey. After admin is granted, onActivityResult fetches the policy
 * if it has not been applied, or else routes to the password or timeout policy screen, the
 * credentials screen or the completion screen. PolicyFetchTask shows a blocking progress dialog,
 * triggers a portal settings update and polls a preference in the background, then routes onward
 * or offers a retry. flowMode is set in onCreate and read again by the Next listener.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.sme.admin.DevicePolicy;

public class ConfiguratorDAScreen extends SecureActivity
{
	/**
	 * Intent key shared by the launching code and onCreate; both must read this same field for the
	 * flow mode to arrive.
	 */
	public static String flowExtraKey = "";
	
	/**
	 * "GetPolicy" means Next fetches the policy; any other value, including a missing extra, means
	 * Next requests device administration.
	 */
	private String flowMode = "";
	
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
		
		flowMode = getIntent().getStringExtra(flowExtraKey);
		// A missing extra returns null, which is replaced so the equals calls here and in the
		// click listener cannot throw.
		if (flowMode == null)
			flowMode = "";
		
		if (flowMode.equals("GetPolicy"))
		{
			{
				TextView header = (TextView) findViewById(R.id.header_text);
				header.setText(R.string.configurator_get_policy_header);
			}
			
			{
				TextView text = (TextView) findViewById(R.id.main_text);
				text.setText(R.string.configurator_get_policy_text);
			}
			
			{
				TextView footer = (TextView) findViewById(R.id.footer_text);
				// In this mode the footer is the variant that prompts the user to press Next,
				// since Next is what starts the fetch.
				footer.setText(R.string.configurator_get_policy_footer_next);
			}
		}
		else
		{
			{
				TextView header = (TextView) findViewById(R.id.header_text);
				header.setText(R.string.configurator_da_header);
			}
			
			{
				TextView text = (TextView) findViewById(R.id.main_text);
				text.setText(R.string.configurator_da_text);
			}
			
			{
				TextView footer = (TextView) findViewById(R.id.footer_text);
				footer.setText(R.string.configurator_da_footer);
			}
		}
		
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// flowMode is read at click time, so this choice also decides what the Retry label
				// set after a failed fetch does: outside GetPolicy mode it requests device
				// administration again.
				if (flowMode.equals("GetPolicy"))
				{
					fetchPolicy();
				}
				else
				{
					requestDeviceAdmin();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the device-admin request from requestDeviceAdmin. If admin is refused,
		// nothing changes and this screen stays as it is.
		if (requestCode == 1) // device administration
		{
			if (resultCode == RESULT_OK)
			{
				// The flag is saved before any routing, so it is set even when the user then
				// leaves through one of the policy screens.
				AppPreferences.putBoolean(this, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);
				
				// Until the portal policy has been applied, the screen switches to the policy
				// text, hides Next and fetches. Routing then happens in
				// PolicyFetchTask.onResult.
				if (!AppPreferences.getBooleanOrDefault(this, "PREF_MOBILE_PORTAL_POLICY_APPLIED"))
				{
					{
						TextView header = (TextView) findViewById(R.id.header_text);
						header.setText(R.string.configurator_get_policy_header);
					}
					
					{
						TextView text = (TextView) findViewById(R.id.main_text);
						text.setText(R.string.configurator_get_policy_text);
					}
					
					{
						TextView footer = (TextView) findViewById(R.id.footer_text);
						footer.setText(R.string.configurator_get_policy_footer);
					}
					
					{
						Button nextButton = (Button) findViewById(R.id.next_button);
						nextButton.setVisibility(View.GONE);
					}
					
					fetchPolicy();
				}
				// if license requires authorization code
				else if (AppPreferences.getBooleanOrDefault(this, "PREF_AUTHORIZATION_REQUIRED"))
				{
					// With an authorization requirement the checks run in order: password
					// strength, then lock timeout, then completion; each match opens the next
					// screen and finishes this one.
					if (!DevicePolicy.isDevicePasswordStrongEnough(this))
					{
						Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorPolicyScreen.class);
						i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetPassword");
						startActivity(i);
						
						finish();
					}
					else if (!DevicePolicy.isLockTimeoutCompliant(this))
					{
						Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorPolicyScreen.class);
						i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetScreenTimeout");
						startActivity(i);
						
						finish();
					}
					else if (!AppPreferences.getBooleanOrDefault(this, "PREF_CONFIGURATOR_COMPLETE"))
					{
						Intent i = new Intent(this, ConfiguratorCompleteScreen.class);
						startActivity(i);
						
						finish();
					}
					else
					{
						// Setup is already complete, so this screen only closes.
						finish();
					}
				}
				else if (!AppPreferences.getBooleanOrDefault(this, "PREF_CONFIGURATOR_CRED_SET") && DeviceAdminHelper.isDeviceAdminSupported() && !DeviceAdminHelper.isDeviceSecured(this))
				{
					// the credentials screen is only shown while the device is not secured
					if (!DeviceAdminHelper.isDeviceSecured(this))
					{
						// A device that is already secured skips this branch and goes on to the
						// completion check.
						Intent i = new Intent(this, ConfiguratorCredScreen.class);
						startActivity(i);
						
						finish();
					}
				}
				else if (!AppPreferences.getBooleanOrDefault(this, "PREF_CONFIGURATOR_COMPLETE"))
				{
					// Reached when credentials are set, device admin is unsupported, or the device
					// is already secured.
					Intent i = new Intent(this, ConfiguratorCompleteScreen.class);
					startActivity(i);
					
					finish();
				}
				else
				{
					finish();
				}
			}
		}
	}

	/**
	 * Opens the system prompt to activate WrDeviceAdminReceiver, with an explanation string;
	 * request code 1 is matched in onActivityResult.
	 */
	public void requestDeviceAdmin()
	{
		ComponentName deviceAdmin = new ComponentName(this, WrDeviceAdminReceiver.class);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// REORDER_TO_FRONT brings an existing instance of the target activity to the front of the
		// task instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.ldp_device_admin_additional_info));
		startActivityForResult(intent, 1);
	}
	
	private void fetchPolicy()
	{
		new PolicyFetchTask().execute((Void[]) null);
	}
	
	/**
	 * Shows an error dialog with a single OK button that only dismisses it.
	 */
	private void showError(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		
		try
		{
			builder.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			// do nothing; can't show the dialog
		}
	}
	
	private class PolicyFetchTask extends SafeAsyncTask<Void, Void, String>
	{
		/**
		 * Created in onPreExecute2 and dismissed in onResult, so both run on the same task
		 * instance.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			
			// The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
			// onResult dismisses it.
			progressDialog = ProgressDialog.show(ConfiguratorDAScreen.this, null, ConfiguratorDAScreen.this.getResources().getString(R.string.retriving_policies), true, false);
		}

		@Override
		protected String doInBackground2(Void... params)
		{
			String errorMessage = null;
			
			// This starts the settings update and then polls the preference. The loop ends when
			// the policy is marked applied, when the network is reported unavailable, or after two
			// minutes, as a portal that fails the request never marks it applied. The last two
			// cases return the error text.
			MobilePortal.updateSettings(ConfiguratorDAScreen.this, 8L);
			// elapsedRealtime counts from boot and is unaffected by wall-clock changes, so the
			// 120000 ms deadline stays two minutes even if the time is reset.
			long deadline = SystemClock.elapsedRealtime() + 120000;
			
			while (!AppPreferences.getBooleanOrDefault(ConfiguratorDAScreen.this, "PREF_MOBILE_PORTAL_POLICY_APPLIED"))
			{
				if (!PhoneNumbers.isNetworkAvailable(ConfiguratorDAScreen.this))
				{
					// The network message is checked first, so a lost network is reported even
					// when the deadline has also passed.
					errorMessage = String.format(ConfiguratorDAScreen.this.getString(R.string.account_creation_reset_network_failure));
					break;
				}
				if (SystemClock.elapsedRealtime() > deadline)
				{
					errorMessage = ConfiguratorDAScreen.this.getString(R.string.configurator_get_policy_footer_retry);
					break;
				}
			}
			
			return errorMessage;
		}
		
		@Override
		protected void onResult(String errorMessage)
		{
			// A null errorMessage means the preference was marked applied within the deadline.
			super.onResult(errorMessage);
			
			try
			{
				progressDialog.dismiss();
				
				if (errorMessage == null)
				{
					// if license requires authorization code
					if (AppPreferences.getBooleanOrDefault(ConfiguratorDAScreen.this, "PREF_AUTHORIZATION_REQUIRED"))
					{
						if (!DevicePolicy.isDevicePasswordStrongEnough(ConfiguratorDAScreen.this))
						{
							Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorPolicyScreen.class);
							i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetPassword");
							startActivity(i);
							
							finish();
						}
						else if (!DevicePolicy.isLockTimeoutCompliant(ConfiguratorDAScreen.this))
						{
							Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorPolicyScreen.class);
							i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetScreenTimeout");
							startActivity(i);
							
							finish();
						}
						else
						{
							Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorCompleteScreen.class);
							startActivity(i);
							
							finish();
						}
					}
					else if (!AppPreferences.getBooleanOrDefault(ConfiguratorDAScreen.this, "PREF_CONFIGURATOR_CRED_SET") && DeviceAdminHelper.isDeviceAdminSupported())
					{
						Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorCredScreen.class);
						startActivity(i);
						
						finish();
					}
					else
					{
						Intent i = new Intent(ConfiguratorDAScreen.this, ConfiguratorCompleteScreen.class);
						startActivity(i);
						
						finish();
					}
				}
				else
				{
					{
						TextView footer = (TextView) findViewById(R.id.footer_text);
						footer.setText(R.string.configurator_get_policy_footer_retry);
					}
					
					{
						Button nextButton = (Button) findViewById(R.id.next_button);
						nextButton.setText(R.string.retry);
						nextButton.setVisibility(View.VISIBLE);
					}
					
					showError(errorMessage);
				}
			}
			catch (Exception e)
			{
				showError(e.getLocalizedMessage());
			}
		}
	}
}
