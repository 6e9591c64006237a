/*
 * Shows a remediation screen that lists one band per possible security problem, showing only the
 * bands whose problem is present, and lets the user fix each one by tapping it. onCreate inflates
 * the layout and builds a BandController per RemediationBand constant, which fills in that band's
 * view at once. Every refresh goes through updateBands, which re-checks each controller's
 * condition and then the overall status band. Refreshes run on resume, after each band tap, after
 * the ignore and settings actions, and on scan progress while the activity is registered as a scan
 * listener between onResume and onPause.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.BadTokenException;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.ScanController;
import com.obdator.engine.ScanListener;
import com.obdator.engine.device.PathUtil;
import com.obdator.security.logging.Logger;
import com.obdator.security.sme.CustomLayouts.RemediationBox;
import com.obdator.security.sme.CustomLayouts.StatusBand;
import com.obdator.security.sme.SecurityStatusChecker.StatusLevel;
import com.obdator.security.sme.admin.DevicePolicy;

import java.util.ArrayList;
import java.util.List;

public class NewRemediationActivity extends SecureActivity implements ScanListener
{
	
	/**
	 * Created during construction, so posts run on the thread that built the activity.
	 */
	Handler handler = new Handler();

	
	/**
	 * Declaration order sets the order in which controllers are created and refreshed; each
	 * constant needs a case in both BandController switches, or bindBand throws.
	 */
	public enum RemediationBand
	{
		CriticalState, //red band
		
		PUAState, //yellow band
		ScanOutOfDate, 
		ScanScheduleMissing, 
		ShieldTurnedOff_Install, //yellow
		ShieldTurnedOff_FileSystem, //yellow
		ShieldTurnedOff_Execution,
		ShieldTurnedOff_Unksrc, //yellow
		ShieldTurnedOff_Usbdbg, //yellow
		FeatureUnsafe_Unksrc, //yellow
		FeatureUnsafe_Usbdbg, //yellow
		SecureBrowsingTurnedOff, //yellow
		LdpTurnedOff, //yellow
		DevicePasswordStrengthInsufficient, //yellow
		DeviceScreenTimeoutTooLong, //yellow
		DeviceAdminDisabled, //yellow
	}
	
	
	/**
	 * One controller per RemediationBand constant, filled once in onCreate and never cleared.
	 */
	private final List<BandController> bands = new ArrayList<BandController>();
	/**
	 * Shared by both settings launchers so onActivityResult can tell a return from those screens
	 * apart from other results.
	 */
	private final int requestCode = 123;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before createBands, since each controller looks up its band view
		// by id in its constructor; a null view there would throw.
		setContentView(R.layout.new_remediation);
		
		createBands();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any key press closes the screen once the overall level is Green and reports the key as
		// consumed; at Yellow or Red keys get the default handling, such as Back.
		boolean fWasHandled;
		if (SecurityStatusChecker.getOverallLevel(this)!=StatusLevel.Green)
		{
			//normal processes
			fWasHandled=super.onKeyDown(keyCode, event);
		}
		else
		{
			//close activity - we're in green
			finish();
			fWasHandled=true;
		}
		return fWasHandled;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up changes made in settings screens or other activities
		// opened from a band.
		updateBands();
		// Registration is paired with removal in onPause, so scan progress only refreshes the
		// bands while the screen is in the foreground.
		ScanController.addScanListener(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		ScanController.removeScanListener(this);
	}
	
	private void updateBands()
	{
		for (BandController controller: bands)
		{
			controller.updateVisibility();
		}
		updateStatusBand();
	}
	
	private void updateStatusBand()
	{
		// The defaults equal the Green values; Yellow and Red keep button 0 and a null listener,
		// so only the Green state passes a finish button.
		int icon = R.drawable.statusgreen;
		int text = R.string.status_text_ok;
		int description  = R.string.remediation_status_ok;
		OnClickListener clickable = null;
		int button = 0;
		
		StatusLevel level = SecurityStatusChecker.getOverallLevel(this);
		
		StatusBand statusBand = (StatusBand) findViewById(R.id.remediationStatusBand);
		
		// A level with no case here keeps the Green defaults apart from the button and listener.
		switch(level)
		{
		case Green:
		{
			icon = R.drawable.statusgreen;
			text = R.string.status_text_ok;
			description  = R.string.remediation_status_ok;
			clickable = createFinishListener();
			button = R.string.finish;
			break;
		}
		case Yellow:
		{
			icon = R.drawable.statusyellow;
			text = R.string.status_text_warning;
			description  = R.string.remediation_status_warning;
			break;
		}
		case Red:
		{
			icon = R.drawable.statusred;
			text = R.string.status_text_critical;
			description  = R.string.remediation_status_critical;
			break;
		}
		}
		
		statusBand.setStatusFromResources(icon, text, description, button, clickable);
	}
	
	private void createBands()
	{
		// values() returns constants in declaration order, so the controllers are created in that
		// order.
		for (RemediationBand band: RemediationBand.values())
		{
			bands.add(new BandController(this, band));
		}
	}
	/**
	 * Opens the settings screen where unknown sources can be changed, picked by platform level and
	 * PhoneNumbers.getSettingsVariant(), then shows a hint toast either way.
	 */
	private void openUnknownSourcesSettings() {
		try
		{
			// Ice Cream Sandwich or later and a variant other than 3 use the security settings, or
			// the custom action for variant 2; older platforms and variant 3 fall back to the
			// application settings screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (PhoneNumbers.getSettingsVariant() != 3))
			{
				if (PhoneNumbers.getSettingsVariant()==2)
				{
					Intent intent = new Intent("com.android.settings.OTTER_DEVICE_INFO");
					startActivityForResult(intent,requestCode);
				}
				else
				{
					Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
					startActivityForResult(intent,requestCode);
				}
			}
			else
			{
				Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
				startActivityForResult(i, requestCode);
			}
		}
		catch (Exception ex)
		{
			// A failed launch, for example when no activity handles the action, is only logged;
			// the toasts below are still shown.
			Logger.error("WebrootSecurity", "Error redirecting to UnknownSources option");
		}
		// The hint is queued three times in a row; queued toasts are shown one after another, so
		// the message stays up for three long durations.
		ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
		ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
		ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
	}
	/**
	 * Chooses the development settings screen: an explicit component when PhoneNumbers reports
	 * development settings unavailable, otherwise an action chosen by the settings variant.
	 */
	private void openUsbDebuggingSettings()
	{
		try
		{
			if (!PhoneNumbers.isDevelopmentSettingsAvailable())
			{
				Intent i = new Intent();
                i.setComponent(new ComponentName("com.android.settings","com.android.settings.DevelopmentSettings"));
                startActivityForResult(i,requestCode);
			}
			else if (PhoneNumbers.getSettingsVariant() == 3)
			{
				Intent intent = new Intent("com.android.settings.DEVICE_SETTINGS");
				startActivityForResult(intent,requestCode);
			}
			else if (PhoneNumbers.getSettingsVariant()==2)
			{
				Intent i = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
				startActivityForResult(i,requestCode);
			}
		}
		catch (Exception ex)
		{
			Logger.error("WebrootSecurity", "Error redirecting to USB Debugging option");
		}
		ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
		ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
		ToastUtils.makeToast(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
	}
	/**
	 * Marks the unknown-sources risk as ignored, clears alerts based on the old state, and
	 * refreshes so the band can disappear.
	 */
	private void fixUnknownSources()
	{
		SecurityStatusChecker.ignoreUnknownSources(getApplicationContext());
		StatusNotifications.resetAlerts(this);
		updateBands();
	}
	/**
	 * Same sequence as fixUnknownSources, for the USB debugging risk.
	 */
	private void fixUsbDebugging()
	{
		SecurityStatusChecker.ignoreUsbDebug(getApplicationContext());
		StatusNotifications.resetAlerts(this);
		updateBands();
	}
	/**
	 * Asks for confirmation before turning off the lost-phone protections; nothing is shown where
	 * PathUtil.supportsNewApi is false.
	 */
	private void showLockScreenWarning()
	{
		if (PathUtil.supportsNewApi(this))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ignore_lock_screen_warning);
			builder.setNegativeButton(R.string.nolockscreen, new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Confirming clears both lost-device preferences, then resets alerts and
					// refreshes so the bands reflect the change.
					AppPreferences.putBoolean(NewRemediationActivity.this, "PREF_SHIELDS_LOST_PHONE", false);
					AppPreferences.putBoolean(NewRemediationActivity.this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
					StatusNotifications.resetAlerts(NewRemediationActivity.this);
					updateBands();
				}
			});
			// A null listener makes this button simply dismiss the dialog.
			builder.setPositiveButton(R.string.goback, null);
			try
			{
				builder.show();
			}
			catch (BadTokenException ex)
			{
				//do nothing
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//returning from the settings screens opened above
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the settings screens opened with requestCode reset the alerts, since
		// the user may have changed those settings there.
		if (requestCode == this.requestCode){
			StatusNotifications.resetAlerts(this);
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK allows the launch from any Context, not only an Activity.
	 */
	public void launchConfigurator(Context context)
	{
		Intent intent = new Intent(context, ConfiguratorDAScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Skipping the refresh while finishing avoids touching band views of an activity on its
		// way out.
		if(!isFinishing())
			updateBands();
	}
	
	/**
	 * Binds one RemediationBand to its view: sets the content once at construction, decides
	 * visibility on each refresh, and runs the band's remediation when tapped.
	 */
	private class BandController implements OnClickListener
	{
		private Context context;
		private RemediationBand band;
		
		
		/**
		 * The context is this activity in createBands; bindBand runs here, so the band views must
		 * already exist.
		 */
		public BandController(Context context, RemediationBand band)
		{
			super();
			this.context = context;
			this.band = band;
			bindBand();
		}
		
		/**
		 * Each case picks the band's view id and a condition; the view is VISIBLE when the
		 * condition holds and GONE, taking no space, otherwise.
		 */
		public void updateVisibility()
		{
			int id;
			boolean fIsVisible=true;
			int newState=View.VISIBLE;
			
			switch(band)
			{
			case CriticalState:
				id=R.id.bandCriticalState;
				// Red band: shown when SecurityStatusChecker.hasNonPuaApps reports such apps; the
				// PUAState case below covers a positive PUA count.
				fIsVisible = SecurityStatusChecker.hasNonPuaApps(context);
				break;
			case ScanOutOfDate:
				id=R.id.bandScanOutOfDate;
				fIsVisible = SecurityStatusChecker.isScanOverdue(context);
				break;
			case ScanScheduleMissing:
				id=R.id.bandScanScheduleMissing;
				fIsVisible = SecurityStatusChecker.isScanScheduleDisabled(context);
				break;
			case ShieldTurnedOff_Install:
				id=R.id.bandShieldTurnedOff_Install;
				fIsVisible = SecurityStatusChecker.isFileShieldUnavailable(context);
				break;
			case ShieldTurnedOff_FileSystem:
				id=R.id.bandShieldTurnedOff_FileSystem;
				fIsVisible = SecurityStatusChecker.isSmsShieldUnavailable(context);
				break;
			case ShieldTurnedOff_Execution:
				id=R.id.bandShieldTurnedOff_Execution;
				fIsVisible = SecurityStatusChecker.isExecutionShieldPolicyChanged(context);
				break;
			case ShieldTurnedOff_Unksrc:
				id=R.id.bandShieldTurnedOff_Unksrc;
				fIsVisible = SecurityStatusChecker.isUnknownSourcesRiskUnmanaged(context);
				break;
			case ShieldTurnedOff_Usbdbg:
				id=R.id.bandShieldTurnedOff_Usbdbg;
				fIsVisible = SecurityStatusChecker.isUsbDebugRiskUnmanaged(context);
				break;
			case FeatureUnsafe_Unksrc:
				id=R.id.bandFeatureUnsafe_Unksrc;
				fIsVisible = SecurityStatusChecker.hasUnknownSourcesRisk(context);
				break;
			case FeatureUnsafe_Usbdbg:
				id=R.id.bandFeatureUnsafe_Usbdbg;
				fIsVisible = SecurityStatusChecker.hasUsbDebugRisk(context);
				break;
			case SecureBrowsingTurnedOff:
				id=R.id.bandSecureBrowsingTurnedOff;
				fIsVisible = SecurityStatusChecker.isSecureBrowsingRisk(context);
				break;
			case LdpTurnedOff:
				id=R.id.bandLdpTurnedOff;
				fIsVisible = SecurityStatusChecker.isLostDeviceRisk(context);
				break;
			case PUAState:
				id = R.id.bandPUAState;
				fIsVisible = SecurityStatusChecker.countPuaApps(context)>0;
				break;
			case DevicePasswordStrengthInsufficient:
				id = R.id.bandDevicePasswordQualityInsufficient;
				// With authorization required, the band shows when device admin is active and the
				// password fails the policy; with the lost-device policy on a new-API device, it
				// shows when admin is active, there is no lost-device risk and the password is not
				// secured; otherwise it stays hidden.
				if (AppPreferences.getBoolean(context, "PREF_AUTHORIZATION_REQUIRED", false))
				{
					fIsVisible = (DeviceAdminHelper.isDeviceAdminActive(context) && !DevicePolicy.isDevicePasswordStrongEnough(context));
				}
				else if (AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_POLICY_SETTING")&& PathUtil.supportsNewApi(context))
				{
					fIsVisible = (DeviceAdminHelper.isDeviceAdminActive(context) && 
							!SecurityStatusChecker.isLostDeviceRisk(context) && !DeviceAdminHelper.ensurePasswordSecured(context));
				}
				else 
				{
					fIsVisible=false;
				}
				break;
			case DeviceScreenTimeoutTooLong:
				id = R.id.bandDeviceScreenLockTimeoutTooLong;
				// Equivalent to admin present and timeout not compliant: with device admin missing
				// the band is hidden, leaving that case to DeviceAdminDisabled.
				fIsVisible = !(SecurityStatusChecker.isDeviceAdminMissing(context) || DevicePolicy.isLockTimeoutCompliant(context)); 
				break;
			case DeviceAdminDisabled:
				id = R.id.bandDeviceAdminDisabled;
				fIsVisible = SecurityStatusChecker.isDeviceAdminMissing(context);
				break;
			default:
				// Leaves the view untouched for a constant without a case.
				return;
			}
			
			NewRemediationActivity.this.findViewById(id).setVisibility(fIsVisible?newState:View.GONE);
		}
		
		/**
		 * Fills the band view once: icon, title and description, this controller as the main click
		 * handler, and an optional extra listener.
		 */
		private void bindBand()
		{
			int icon=R.drawable.statusyellow_sm;
			int title = R.string.status_text_warning;
			//0 means the description is given as text instead of a resource
			int description  = 0;
			String descriptionText = null;
			OnClickListener clickable = null;
			
			int bandId=0;
			
			// Read once at bind time; when the host matches, the four unknown-sources and
			// USB-debugging bands get no extra listener.
			boolean fHostNamePass = SecurityStatusChecker.isHostMatched(context);
			
			switch(band)
			{
			case CriticalState:
				icon = R.drawable.statusred_sm;
				title = R.string.remediation_critical_state_title;
				description  = R.string.remediation_critical_state_desc;
				bandId=R.id.bandCriticalState;
				clickable=null;
				break;
			case ScanOutOfDate:
				title = R.string.remediation_scan_out_of_date_title;
				description = R.string.remediation_scan_out_of_date_desc;
				bandId=R.id.bandScanOutOfDate;
				clickable=null;
				break;
			case ScanScheduleMissing:
				title = R.string.remediation_scan_schedule_missing_title;
				description = R.string.remediation_scan_schedule_missing_desc;
				bandId=R.id.bandScanScheduleMissing;
				clickable=null;
				break;
			case ShieldTurnedOff_Install:
				title = R.string.remediation_shield_turned_off_install_title;
				description = R.string.remediation_shield_turned_off_install_desc;
				bandId=R.id.bandShieldTurnedOff_Install;
				clickable=null;
				break;
			case ShieldTurnedOff_FileSystem:
				title = R.string.remediation_shield_turned_off_filesystem_title;
				description = R.string.remediation_shield_turned_off_filesystem_desc;
				bandId=R.id.bandShieldTurnedOff_FileSystem;
				clickable=null;
				break;
			case ShieldTurnedOff_Execution:
				title = R.string.remediation_shield_turned_off_execution_title;
				description = R.string.remediation_shield_turned_off_execution_desc;
				bandId=R.id.bandShieldTurnedOff_Execution;
				clickable=null;
				break;				
				
			case ShieldTurnedOff_Unksrc:
				bandId=R.id.bandShieldTurnedOff_Unksrc;
				
				title = R.string.remediation_shield_turned_off_unksrc_title;
				description = R.string.remediation_shield_turned_off_unksrc_desc;
				// The extra listener only marks the risk as ignored; the main onClick for this
				// band turns the audit back on.
				if (!fHostNamePass)
				{
					clickable = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fixUnknownSources();
						}
					};
					bandId=R.id.bandShieldTurnedOff_Unksrc;
				}
				break;
			case ShieldTurnedOff_Usbdbg:
				bandId=R.id.bandShieldTurnedOff_Usbdbg;
				
				title = R.string.remediation_shield_turned_off_usbdbg_title;
				description = R.string.remediation_shield_turned_off_usbdbg_desc;
				if (!fHostNamePass)
				{
					clickable = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fixUsbDebugging();
						}
					};
					bandId=R.id.bandShieldTurnedOff_Usbdbg;
				}
				break;
			case FeatureUnsafe_Unksrc:
				bandId=R.id.bandFeatureUnsafe_Unksrc;
				
				title = R.string.remediation_feature_unsafe_unksrc_title;
				description = R.string.remediation_feature_unsafe_unksrc_desc;
				// Here the extra listener ignores the risk, while the main onClick opens the
				// system settings to change it.
				if (!fHostNamePass)
				{
					clickable = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fixUnknownSources();
						}
					};
					bandId=R.id.bandFeatureUnsafe_Unksrc;
				}
				break;
			case FeatureUnsafe_Usbdbg:
				bandId=R.id.bandFeatureUnsafe_Usbdbg;
				
				title = R.string.remediation_feature_unsafe_usbdbg_title;
				description = R.string.remediation_feature_unsafe_usbdbg_desc;
				if (!fHostNamePass)
				{
					clickable = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fixUsbDebugging();
						}
					};
					bandId=R.id.bandFeatureUnsafe_Usbdbg;
				}
				break;
			case SecureBrowsingTurnedOff:
				title = R.string.remediation_secure_browsing_turned_off_title;
				description = R.string.remediation_secure_browsing_turned_off_desc;
				bandId=R.id.bandSecureBrowsingTurnedOff;
				clickable=null;
				break;
			case LdpTurnedOff:
				title = R.string.remediation_ldp_turned_off_title;
				description = R.string.remediation_ldp_turned_off_desc;
				bandId=R.id.bandLdpTurnedOff;
				clickable=null;
				break;
			case PUAState: 
				bandId=R.id.bandPUAState;
				title = R.string.remediation_pua_state_title;
				description = R.string.remediation_pua_state_desc;
				clickable=null;
				break;
			case DevicePasswordStrengthInsufficient:
				if (AppPreferences.getBooleanOrDefault(context, "PREF_AUTHORIZATION_REQUIRED"))
				{
					title = R.string.remediation_device_password_quality_insufficient_title;
					// The description is formatted with the configured minimum password length;
					// for example, a stored value of 6 is inserted into the description string's
					// placeholder.
					descriptionText = getString(R.string.remediation_device_password_quality_insufficient_desc,AppPreferences.getIntOrDefault(context, "PREF_MINIMUM_PASSWORD_LENGTH"));
				}
				else 
				{
					// Without required authorization the band is about an unlocked screen, and its
					// extra listener offers to turn off the lost-phone protections instead.
					title = R.string.status_text_warning_lock_screen;
					descriptionText = getString(R.string.remediation_lock_screen_turned_off_desc);
					clickable = new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showLockScreenWarning();
						}
					};
				}
				bandId= R.id.bandDevicePasswordQualityInsufficient;
				break;
			case DeviceScreenTimeoutTooLong:
				title = R.string.remediation_device_screen_lock_timeout_too_short_title;
				description = R.string.remediation_device_screen_lock_timeout_too_short_desc;
				clickable=null;
				bandId= R.id.bandDeviceScreenLockTimeoutTooLong;
				break;
			case DeviceAdminDisabled:
				bandId = R.id.bandDeviceAdminDisabled;
				title = R.string.remediation_device_admin_disabled_title;
				description = R.string.remediation_device_admin_disabled_desc;
				clickable = null;
				break;
			default:
				// Reached only by a constant added to the enum without a case here, which crashes
				// onCreate.
				throw new RuntimeException("Bad band specs!!!");
			}
			
			if (description != 0)
			{
				((RemediationBox) NewRemediationActivity.this.findViewById(bandId)).setContentFromResources(icon, title, description, this, clickable);
			}
			else
			{
				((RemediationBox) NewRemediationActivity.this.findViewById(bandId)).setContent(icon,getString(title),descriptionText,this,clickable);
			}
		}

		/**
		 * Runs the remediation for the tapped band, then refreshes all bands so a fixed problem
		 * disappears right away.
		 */
		@Override
		public void onClick(View v)
		{
			switch(band)
			{
			case CriticalState:
				try
				{
					Intent intent = new Intent(context, NewAvProtectionActivity.class);
					startActivity(intent);
				}
				catch(Exception ex)
				{
					Logger.error("WebrootSecurity", "Could not start activity as instructed", ex);
				}
				break;
			case ScanOutOfDate:
				try
				{
					// The scan is only started with a network connection; otherwise an info dialog
					// explains why.
					if(PhoneNumbers.isNetworkAvailable(context))
					{
						Intent intent=new Intent ("ACTION_COMMAND_START_SCAN");
						// Setting the package makes this service intent explicit, which Android
						// 5.0 and later require for starting services.
						intent.setPackage(context.getPackageName());
						startService(intent);
						
						intent = new Intent(context, NewAvProtectionActivity.class);
						startActivity(intent);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(NewRemediationActivity.this);
						builder.setTitle(getResources().getString(R.string.info));
						builder.setIcon(android.R.drawable.ic_dialog_info);
						// A custom TextView gives the message white 18sp text with a 40-pixel left
						// padding.
						TextView messageTxt = new TextView(NewRemediationActivity.this);
						messageTxt.setTextColor(Color.WHITE);
						messageTxt.setTextSize(18);
						messageTxt.setText(R.string.scan_no_network);
						messageTxt.setPadding(40, 0, 0, 0);
						builder.setView(messageTxt);
						builder.setPositiveButton(R.string.ok, null);
						try
						{
							builder.show();
						}
						catch (BadTokenException ex)
						{
							//do nothing
						}
					}
				}
				catch(Exception ex)
				{
					Logger.error("WebrootSecurity", "Could not start activity as instructed", ex);
				}
				break;
			case ScanScheduleMissing:
				// When the host does not match, removing the stored scan frequency lets
				// AppPreferences fall back to its default for that key.
				if (!SecurityStatusChecker.isHostMatched(context)){
					AppPreferences.removePref(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
				}
				break;
			case ShieldTurnedOff_Install:
				ActiveProtectionIntentService.setInstallShield(context, true);
				break;
			case ShieldTurnedOff_FileSystem:
				ActiveProtectionIntentService.setFileSystemShield(context, true);
				break;
			case ShieldTurnedOff_Execution:
				ActiveProtectionIntentService.setExecutionShield(context, true);
				break;
			case ShieldTurnedOff_Unksrc:
				ActiveProtectionIntentService.setUnknownSourcesAudit(context, true);
				break;
			case ShieldTurnedOff_Usbdbg:
				ActiveProtectionIntentService.setUsbDebugAudit(context, true);
				break;
			case FeatureUnsafe_Unksrc:
				openUnknownSourcesSettings();
				break;
			case FeatureUnsafe_Usbdbg:
				openUsbDebuggingSettings();
				break;
			case SecureBrowsingTurnedOff:
				ActiveProtectionIntentService.setSecureBrowsing(context, true);
				break;
			case LdpTurnedOff:
				// Without device admin the configurator is opened first; lost-device features rely
				// on it.
				if(!DeviceAdminHelper.isDeviceAdminActive(NewRemediationActivity.this)){
					launchConfigurator(NewRemediationActivity.this);
				}
				else{
					boolean lockPhone = AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_POLICY_SETTING");
					boolean lockSimCard = AppPreferences.getBooleanOrDefault(context, "PREF_SIMCARD_POLICY_SETTING");
					boolean passwordSecured = DeviceAdminHelper.ensurePasswordSecured(context);
					
					// Older platforms store only the lost-phone setting; newer ones store both
					// settings once a password is set, or else send the user to set a new password
					// first.
					if(!PathUtil.supportsNewApi(context))
					{
						AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", lockPhone);
					}
					else if(passwordSecured){
						AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", lockPhone);
						AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", lockSimCard);
					}
					else{
						Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
						startActivity(i);
					}
				}
				break;
			case PUAState:
				try
				{
					Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
					startActivity(intent);
				}
				catch(Exception ex)
				{
					Logger.error("WebrootSecurity", "Could not start activity as instructed", ex);
				}
				break;
			case DevicePasswordStrengthInsufficient:
			{
				// Opens the system screen for choosing a new device password that meets the active
				// policy.
				Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				startActivity(i);
				break;
			}
			case DeviceScreenTimeoutTooLong:
			{
				Intent intent = new Intent(context,DeviceLockTimeRemediation.class);
				startActivity(intent);
				break;
			}
			case DeviceAdminDisabled:
				DeviceAdminHelper.requestDeviceAdmin(context);
				break;
			}
			
			// Also runs after actions that only start another screen; those changes are picked up
			// again in onResume.
			updateBands();
		}
	}

	/**
	 * Only scan progress triggers a refresh; the other scan callbacks do nothing here.
	 */
	@Override
	public void onScanStatus(ScanPhase phase, int resIdOfStatus, String msgDetails) {
	}

	@Override
	public void onScanProgress(int processed, int total, int infections) {
		// Scan callbacks may arrive off the UI thread, so the refresh is posted to handler, which
		// belongs to the thread that created the activity.
		handler.post(new Runnable(){

			@Override
			public void run() {
				NewRemediationActivity.this.updateBands();
			}});
	}

	@Override
	public void onItemScanned(String path, boolean isClean, String reason) {
	}

	@Override
	public void onScanFinished() {
	}

	@Override
	public void onItemDetected(String path, boolean isClean, String reason) {
	}
}
