/*
 * Prompts for the user's password and checks it in the background, remembering the time of the
 * last success for grace-period checks. promptForPassword shows a dialog whose OK button starts a
 * task with the entered text. The task verifies that text through LicenseManager, shows a progress
 * dialog while running, records the success time and passes the result to a PasswordCallback.
 * verifyPassword wires that callback to a SecureActivity, and a static field tracks the open
 * prompt so dismissPrompt can close it.
 */
package com.obdator.security.sme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obdator.engine.common.LmExceptions;
import com.obdator.security.logging.Logger;

import java.util.Date;

public class PasswordVerifyTask extends SafeAsyncTask<String, Void, Boolean> {
	/**
	 * This is shared by all tasks and stays 0 until a verification succeeds in this process.
	 */
	private static long lastVerifiedTime = 0;
	private static AlertDialog activeDialog = null;

	private boolean showProgress = false;
	private ProgressDialog progressDialog = null;
	private Context context;
	private PasswordCallback callback;
	
	public interface PasswordCallback {
		public void onResult(boolean unlocked);
	}
	
	public PasswordVerifyTask(Context context, Boolean showProgress, PasswordCallback callback) {
		super();
		this.showProgress = showProgress;
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Determine if the user has successfully entered/verified their password as recently as a given number of minutes ago
	 * @param graceMinutes grace period in minutes between a password success and a request for a new one 
	 * @return true if the password was verified within the grace period
	 */
	public static boolean isRecentlyVerified(int graceMinutes) {
		boolean result = false;
		final Date currentTime = new Date();

		// Compares the elapsed milliseconds with the grace period converted to milliseconds; e.g.
		// 5 minutes gives 300000, so a success 4 minutes ago returns true.
		if(currentTime.getTime() - lastVerifiedTime <= graceMinutes * 60 * 1000) {
			result = true;
		}

		return result;
	}

	@Override
	protected Boolean doInBackground2(String... params) {
		Boolean verified = false;
		String firstParam = params[0];
		String username = LicenseManager.getDeviceId(context);
		
		// Without a device id there is no account to check, so the result is false without calling
		// LicenseManager.
		if(username == null || username.length() < 1) {
			Logger.debug("WebrootSecurity", "Login failed because username is null or empty.");
			verified = false;
		}
		else {
			if(firstParam == null) {
				firstParam = "";
			}

			String password = "";
			// A second argument is used as a plain password only when the first is empty;
			// otherwise the first argument goes to verifyHashedPassword. The prompt passes a
			// single argument, so it always takes the verifyHashedPassword path, even for empty
			// input.
			if(firstParam.length() == 0 && params.length > 1) {
				password = params[1];
			}
			
			try {
				if(password.length() > 0) {
					verified = LicenseManager.verifyPassword(context, username, password);
				}
				else {
					verified = LicenseManager.verifyHashedPassword(context, username, firstParam);
					if(verified) {  // Cache the password so we don't have to verify with the server next time
						LicenseManager.setLicenseCode(context, LicenseManager.convertPair(username, firstParam));
					}
				}
			} catch (LmExceptions.WRLicenseManagerException e) {   // Failure to contact server
				Logger.debug("WebrootSecurity", "Failure trying to verify password against server.  Using cached version.");
				// On a LicenseManager exception the first argument is checked locally with
				// isDeviceRegistered instead, even when a plain password was given.
				verified = LicenseManager.isDeviceRegistered(context, firstParam);
			}
		}
		
		return verified;
	}
	
	@Override
	protected void onPreExecute2() {
		super.onPreExecute2();
		if(showProgress) {
			try {
				// Any exception from showing the dialog leaves progressDialog null, so the task
				// runs without one and onResult skips cancelling it.
				progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.verifying_password), true, false);
			}
			catch(Exception ex) {
				progressDialog = null;
			}
		}
	}
	
	@Override
	protected void onResult(Boolean result) {
		super.onResult(result);
		
		if(showProgress) {
			try {
				if(progressDialog != null) {
					progressDialog.cancel();
				}
			}
			catch(Exception ex) {}
		}
			
		if(result) {
			final Date currentTime = new Date();
			// Only successes update the shared timestamp that isRecentlyVerified reads.
			lastVerifiedTime = currentTime.getTime();
		}
		
		callback.onResult(result);
	}
	
	public static void verifyPassword(SecureActivity activity, boolean allowCancel, boolean exitOnCancel, int requestCode) {
		ForwardingCallback callback = new ForwardingCallback(activity, requestCode); 
		
		// The activity serves both as the dialog context and as the activity finished on cancel,
		// and the result reaches it through onFeatureChanged with requestCode.
		promptForPassword(activity, callback, activity, allowCancel, exitOnCancel);
	}

	public static void promptForPassword(Context context, PasswordCallback callback, Activity activity, boolean allowCancel, boolean exitOnCancel) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		final EditText input = new EditText(context);
		input.setWidth(300);
		input.setHint(R.string.enter_your_password);
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setTitle(R.string.enter_password_to_continue);
		// allowCancel controls whether the back key can dismiss the prompt; the cancel listener
		// finishes the activity only when exitOnCancel is set and an activity was given.
		alert.setCancelable(allowCancel);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(activity != null && exitOnCancel) {  // Close the calling activity when the prompt is cancelled
					activity.finish();
				}
			}
		});
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PasswordVerifyTask verifyPassword = new PasswordVerifyTask(context, true, callback);
				verifyPassword.execute(input.getText().toString());
			}
		});

		// If show throws, the error is dropped and no dialog is tracked.
		try {
			AlertDialog dialog = alert.show();
			setActiveDialog(dialog);
		}
		catch(Exception ex) {}
	}
	
	private static void setActiveDialog(AlertDialog aDialog) {
		// Only the latest dialog is tracked; its dismissal clears the field, so dismissPrompt does
		// not act on a dialog that is already closed.
		activeDialog = aDialog;
		aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activeDialog = null;
			}
		});
	}
	
	public static void dismissPrompt() {
		try {
			if(activeDialog != null) {
				activeDialog.dismiss();
			}
		}
		catch(Exception ex) {}
		// The field is cleared even if dismiss threw.
		activeDialog = null;
	}
	
	private static class ForwardingCallback implements PasswordCallback {
		private SecureActivity target = null;
		private int requestCode = 0;
		
		private ForwardingCallback(SecureActivity aTarget, int aRequestCode) {
			target = aTarget;
			requestCode = aRequestCode;
		}
		
		@Override
		public void onResult(boolean unlocked) {
			if(target != null) {
				target.onFeatureChanged(unlocked, requestCode);
			}
		}
	}
}
