package com.obdator.security.sme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obdator.security.logging.Logger;

/**
 * Configurator account step: links this device to the user's management portal account with the
 * e-mail address and password entered here, then routes to the next configurator screen.
 */
public class AccountCreationActivity extends SecureActivity
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.account_creation);
		
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String email = ((EditText) findViewById(R.id.account_email)).getText().toString().trim();
				String password = ((EditText) findViewById(R.id.account_password)).getText().toString();
				
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || !LicenseManager.isPasswordLongEnough(password))
				{
					showError(getString(R.string.account_creation_invalid_entry));
				}
				else
				{
					new LinkDeviceTask().execute(email, password);
				}
			}
		});
	}
	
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
	
	/**
	 * Takes the e-mail address and the password; returns null on success, else the error text.
	 */
	private class LinkDeviceTask extends SafeAsyncTask<String, Void, String>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			progressDialog = ProgressDialog.show(AccountCreationActivity.this, null, getString(R.string.account_creation_linking), true, false);
		}
		
		@Override
		protected String doInBackground2(String... params)
		{
			try
			{
				// linkDevice returns the portal's "userNotSetup" flag. An account without a
				// password gets the one entered here; setPassword then marks portal setup
				// complete. A linked account that already has one is set up as it is.
				if (MobilePortal.linkDevice(AccountCreationActivity.this, params[0], params[1]))
				{
					MobilePortal.setPassword(AccountCreationActivity.this, params[1]);
				}
				else
				{
					AppPreferences.putBoolean(AccountCreationActivity.this, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
				}
				return null;
			}
			catch (MobilePortal.PortalDeviceRejectedException e)
			{
				return getString(R.string.account_creation_device_rejected);
			}
			catch (MobilePortal.PortalResultException e)
			{
				return getString(R.string.account_creation_refused);
			}
			catch (MobilePortal.PortalException e)
			{
				Logger.error("WebrootSecurity", "Linking the device failed", e);
				return getString(R.string.account_creation_reset_network_failure);
			}
		}
		
		@Override
		protected void onResult(String errorMessage)
		{
			super.onResult(errorMessage);
			progressDialog.dismiss();
			
			if (errorMessage == null)
			{
				AppPreferences.putBoolean(AccountCreationActivity.this, "PREF_CONFIGURATOR_ACCOUNT_CREATION", true);
				ConfiguratorRouter.routeToNextScreen(AccountCreationActivity.this);
			}
			else
			{
				showError(errorMessage);
			}
		}
	}
}
