/*
 * Drives the home screen: an overall security status with matching action buttons, a four-slot
 * button bar with risk-count callouts, and a subscription panel. onResume rebuilds all of this and
 * registers ScanStateReceiver, which reruns onScanFinished whenever a scan-state or
 * device-admin-enabled broadcast arrives. onPause unregisters it, so live updates arrive only
 * while the screen is in front. Intents delivered through onCreate or onNewIntent go to
 * handleIntent, which can show a licensing error or start the uninstall confirmation.
 * onFeatureChanged carries out the chosen uninstall path once a password check reports back.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.security.logging.Logger;
import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.sme.admin.SettingsActivity;

public class MainActivity extends SecureActivity {
	
	protected ImageView statusImage;
	protected TextView titleText;
	protected TextView statusText;
	
	protected Button fixItButton;
	protected Button scanButton;
	protected LinearLayout subscriptionButton;
	
	/**
	 * Assigned in setupButtonBar, which must run before onScanFinished sets callouts on it;
	 * onCreate and onResume both call setupButtonBar first.
	 */
	protected CustomLayouts.ButtonBar buttonBar;
	
	
	private Button thirdButton;
	
	/**
	 * A single instance for the activity's lifetime, so the object registered in onResume is the
	 * same one onPause unregisters.
	 */
	private final ScanStateReceiver stateReceiver = new ScanStateReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_new);
		
		setupButtonBar();

		
		this.statusImage = (ImageView)findViewById(R.id.StatusImage);
		this.titleText = (TextView)findViewById(R.id.TitleText);
		this.statusText = (TextView)findViewById(R.id.StatusText);
		
		this.fixItButton = (Button)findViewById(R.id.Button1);
		this.scanButton = (Button)findViewById(R.id.Button2);
		this.thirdButton = (Button)findViewById(R.id.Button3);
		
		this.fixItButton.setText(R.string.fix_it_button_caption);
		this.fixItButton.setOnClickListener(createActivityListener(NewRemediationActivity.class));

		this.scanButton.setText(R.string.main_scan_btn_caption);
		this.scanButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				Intent newActivity = new Intent(MainActivity.this, NewAvProtectionActivity.class);
				newActivity.putExtra("action", 0);
				MainActivity.this.startActivity(newActivity);
			}
		});
		this.subscriptionButton = (LinearLayout) findViewById(R.id.SubscriptionButton);
		
		ImageView moreButton = (ImageView)findViewById(R.id.more);
    	// The null check lets the layout leave out the more image; when it is present, it is shown
    	// and given the listener from createOptionsMenuListener.
    	if (moreButton != null)
    	{
    		moreButton.setVisibility(View.VISIBLE);
    		moreButton.setOnClickListener(createOptionsMenuListener());
    	}
    	
    	// The launching intent may carry a license-failure or uninstall request; later intents
    	// arrive through onNewIntent.
    	handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	
    @Override
    protected void onResume() {
    	super.onResume();

    	// While the "ild" default preference is true, LockDownActivity is started on every resume,
    	// before the rest of the screen is refreshed.
    	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ild", false))
        {
        	Intent lockDownIntent = new Intent(getApplicationContext(), LockDownActivity.class);
        	// FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
        	// context rather than through this activity.
        	lockDownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	getApplicationContext().startActivity(lockDownIntent);
        }
    	
    	
    	adjustLayoutForScreenSize();

    	
    	// Refreshes the status right away, since broadcasts sent while the activity was paused
    	// were not received.
    	onScanFinished();

    	
    	// On large tablets the subscription panel is capped at the dialog width.
    	if(isLargeTablet(this))
		{
			ViewGroup.LayoutParams sbLP1 = findViewById(R.id.SubscriptionButton).getLayoutParams();
			sbLP1.width = getDialogWidth(this);
			findViewById(R.id.SubscriptionButton).setLayoutParams(sbLP1);

		}

    	
    	// setupButtonBar runs again so the enabled state follows the cached licence flag, which
    	// may have changed while the activity was paused.
    	setupButtonBar();
    	setupSubscriptionButton();

    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.obdator.security.action.SCAN_STATE_CHANGED");
    	filter.addAction(WrDeviceAdminReceiver.deviceAdminEnabledAction);
    	// Paired with unregisterReceiver in onPause. Keeping the two calls balanced matters,
    	// because unregistering a receiver that is not registered throws.
    	registerReceiver(stateReceiver, filter);
    	

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	// A rotation can change which dimension is under 640, so the panel is moved again.
    	adjustLayoutForScreenSize();
    }

    // Moves the subscription button into the body layout on small screens
    private void adjustLayoutForScreenSize()
    {
    	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
    	int height = display.getHeight();
    	int width = display.getWidth();
    	
    	
    	// Only screens with a side under 640 pixels move the panel; larger screens keep the
    	// layout's own placement. Height is checked first: an 800x480 landscape screen goes into
    	// the linear body, while 480x800 portrait goes into the relative body, pinned to the
    	// bottom.
    	if((height < 640) || (width < 640))
    	{	

					if(height < 640)
		    	{
						// The panel is detached from its current parent first because a view can
						// have only one parent. This also makes repeated calls move the panel
						// rather than fail.
						ViewGroup vg = (ViewGroup) subscriptionButton.getParent();
						vg.removeView(subscriptionButton);
						
						LinearLayout buttonInML = (LinearLayout) findViewById(R.id.BodyLinear);
		    			
		    			ViewGroup.LayoutParams sbLP = buttonInML.getLayoutParams();
		    			
		    			// The parameters are copied from the target container's own layout
		    			// parameters and then adjusted, so the panel starts with the container's
		    			// width and height.
		    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sbLP);
		    			
		    			if(isLargeTablet(this))
		    			{
		    				params.width = getDialogWidth(this);
		    			}
		    			params.setMargins(50, 25, 50, 25);
		    			params.gravity = Gravity.CENTER_HORIZONTAL;
						subscriptionButton.setPadding(10, 4, 10, 4);
						
						buttonInML.addView(subscriptionButton, params);
		    	}else{
		    			ViewGroup vg = (ViewGroup) subscriptionButton.getParent();
						vg.removeView(subscriptionButton);
		    			
						RelativeLayout buttonInRL = (RelativeLayout) findViewById(R.id.BodyLayout);
		    			
		    			ViewGroup.LayoutParams sbLP = buttonInRL.getLayoutParams();
		    			
		    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sbLP);
		    			// Pinned to the bottom of the relative body, with a 25-pixel margin on the
		    			// sides and bottom.
		    			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    			params.setMargins(25, 0, 25, 25);
		    			
		    			if(isLargeTablet(this))
		    			{
		    				params.width = getDialogWidth(this);
		    			}
		    			
		    			
		    			subscriptionButton.setGravity(Gravity.CENTER);
						subscriptionButton.setPadding(10, 4, 10, 4);
						
						buttonInRL.addView(subscriptionButton, params);
		    			
						subscriptionButton.setLayoutParams(params);

		    			
		    	}

			
    	}
    }    
    
    
	@Override
	protected void onPause() {
		// Undoes the registration made in onResume.
		unregisterReceiver(stateReceiver);
		super.onPause();
	}
	
	/**
	 * Repaints the title, image, status text and button visibility from the licence flag and the
	 * overall level, then updates the button-bar callouts. It is called on resume and from
	 * ScanStateReceiver.
	 */
	protected void onScanFinished()
	{
		logShieldState();

		boolean licensed = LicenseManager.isLicensedCached(this);

		// A true cached licence flag puts the screen into the protection-disabled warning and
		// hides all three action buttons, whatever the security level.
		if (licensed)
		{
			titleText.setText(getResources().getString(R.string.main_status_warning));
			this.statusImage.setImageResource(R.drawable.statusred);
			this.statusText.setText(getResources().getString(R.string.main_status_protection_disabled));

	    	this.fixItButton.setVisibility(View.GONE);
	    	this.scanButton.setVisibility(View.GONE);
	    	this.thirdButton.setVisibility(View.GONE);

		}
		else
		{
			// Green offers a new scan, while Yellow and Red swap it for the fix-it button and
			// differ only in the image. The third button's visibility is not changed in this
			// branch.
			switch(SecurityStatusChecker.getOverallLevel(this))
			{
				case Green:
					titleText.setText(getResources().getString(R.string.status_text_ok));
					this.statusImage.setImageResource(R.drawable.statusgreen);
		        	this.statusText.setText(R.string.main_status_normal);

		        	this.fixItButton.setVisibility(View.GONE);
		        	this.scanButton.setVisibility(View.VISIBLE);

		        	break;

		        case Yellow:
		        	titleText.setText(getResources().getString(R.string.main_status_warning));
		        	this.statusImage.setImageResource(R.drawable.statusyellow);
		        	this.statusText.setText(R.string.main_status_items_need_attention);

		        	{
		        		this.fixItButton.setVisibility(View.VISIBLE);
		        		this.scanButton.setVisibility(View.GONE);
		        	}
		            break;
		            
		        case Red:
		        	titleText.setText(getResources().getString(R.string.main_status_warning));
		        	this.statusImage.setImageResource(R.drawable.statusred);
		        	this.statusText.setText(R.string.main_status_items_need_attention);

		        	{
		        		this.fixItButton.setVisibility(View.VISIBLE);
		        		this.scanButton.setVisibility(View.GONE);
		        	}
		            break;
			}

			
		}
		// With 3 primary risks at Red, slot 1 shows "3" in red; at any other level it would be
		// yellow. A count of zero clears the callout text, and slot 2 is always yellow.
		int primary = SecurityStatusChecker.getPrimaryRiskCount(this);
		boolean primaryRed = SecurityStatusChecker.getOverallLevel(this) == SecurityStatusChecker.StatusLevel.Red;
		buttonBar.setCallout(1, primary > 0 ? String.valueOf(primary) : "", primaryRed ? CalloutButton.CalloutColor.Red : CalloutButton.CalloutColor.Yellow);

		int secondary = SecurityStatusChecker.getSecondaryRiskCount(this);
		buttonBar.setCallout(2, secondary > 0 ? String.valueOf(secondary) : "", CalloutButton.CalloutColor.Yellow);
		
		// Clears pending status alerts once the current status has been drawn.
		StatusNotifications.resetAlerts(this);
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The item ids 1 and 5 are the values onOptionsItemSelected switches on, so they must stay
		// in step.
		MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.settings);
	    item.setIcon(R.drawable.ic_menu_settings);
	    item.setShortcut('0', 's');

	    item = menu.add(Menu.NONE, 5, 0, R.string.about_menu_item);
	    item.setIcon(R.drawable.ic_menu_about);
	    item.setShortcut('4', 'a');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// The superclass result is ignored; only ids 1 and 5 count as handled, and any other id
		// returns false.
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case 1:
				startActivity(new Intent(this, SettingsActivity.class));
				break;

			case 5:
				startActivity(new Intent(getApplicationContext(), NewAboutActivity.class));
				break;

			default:
				handled = false;
		}

		return handled;
	}

	


	/**
	 * Bound to this activity's onScanFinished; a null intent or a null action is ignored.
	 */
	private class ScanStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((intent != null) && (intent.getAction() != null))
			{
				String action = intent.getAction();
				if (action.equals("com.obdator.security.action.SCAN_STATE_CHANGED") || action.equals(WrDeviceAdminReceiver.deviceAdminEnabledAction))
				{
					onScanFinished();
				}
			}
		}
	}
	
	private void logShieldState()
	{
		String messagePrefix = "Shield state: ";
		// Builds one line such as "Shield state: IS:ON; FS:OFF; ES:ON; " from the three shield
		// flags.
		messagePrefix += ActiveProtectionIntentService.isInstallShieldEnabled(this) ? "IS:ON; " : "IS:OFF; ";
		messagePrefix += ActiveProtectionIntentService.isFileSystemShieldEnabled(this) ? "FS:ON; " : "FS:OFF; ";
		messagePrefix += ActiveProtectionIntentService.isExecutionShieldEnabled(this) ? "ES:ON; " : "ES:OFF; ";
		Logger.info("WebrootSecurity", messagePrefix );
	}

	
	private void setupButtonBar()
	{
    	// Every slot is disabled while the cached licence flag is true.
    	boolean licensed = LicenseManager.isLicensedCached(this);

		buttonBar = (CustomLayouts.ButtonBar)findViewById(R.id.mainButtonBar);
		buttonBar.setButton(1, R.string.home_btn_security, createActivityListener(NewSecurityActivity.class));
		buttonBar.setButtonEnabled(1, !licensed);
		
		// Slot 2 is emptied only when both build options hide their features; otherwise it opens
		// NewIdAndPrivacyActivity.
		if(BuildOptions.getBooleanOption(this, "hideFeatureLDP") && BuildOptions.getBooleanOption(this, "hideFeatureCallSMSBlock"))
		{
			buttonBar.setButton(2, 0, null);
		}
		else
		{
			buttonBar.setButton(2, R.string.home_btn_idnprivacy, createActivityListener(NewIdAndPrivacyActivity.class));
		}
		
		buttonBar.setButtonEnabled(2, !licensed);

		
		buttonBar.setButton(3, 0, null);
		buttonBar.setButtonEnabled(3, !licensed);
		
		buttonBar.setButton(4, 0, null);
		buttonBar.setButton(4, R.string.help, createUrlListener(""));
		buttonBar.setButtonEnabled(4, !licensed);
	}
	
	private void setupSubscriptionButton() {
    	LinearLayout buttonFrame = (LinearLayout) findViewById(R.id.SubscriptionButton);
    	ImageView buttonGlyph = (ImageView) findViewById(R.id.SubscriptionButtonGlyph);
    	TextView buttonTitle = (TextView) findViewById(R.id.SubscriptionButtonTitle);
    	TextView buttonSubtitle = (TextView) findViewById(R.id.SubscriptionButtonSubtitle);

    	// The panel is reset to its default look and hidden on every call, so a state shown
    	// earlier does not linger once its condition no longer holds.
    	buttonGlyph.setVisibility(View.VISIBLE);
    	buttonFrame.setVisibility(View.VISIBLE);
    	buttonTitle.setVisibility(View.VISIBLE);

    	buttonSubtitle.setTypeface(buttonSubtitle.getTypeface(), Typeface.NORMAL);

    	buttonFrame.setBackgroundResource(R.drawable.subscription_button);
    	buttonFrame.setVisibility(View.GONE);

    	boolean initialScan = AppPreferences.getBoolean(this, "PREF_START_INITIAL_SCAN", false);
    	
    	

    	// Shown only when the licence flag is true and no initial scan is pending; tapping it
    	// calls uninstallPackage(false).
    	if (LicenseManager.isLicensedCached(this) && !initialScan)
    	{
    		buttonGlyph.setVisibility(View.GONE);
    		buttonTitle.setText(R.string.main_subscription_status_deactivated);
    		buttonTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    		buttonSubtitle.setText(R.string.main_subscription_status_contact_admin);
    		buttonFrame.setBackgroundResource(R.drawable.expiring_subscription_button);
    		buttonFrame.setVisibility(View.VISIBLE);
    		
    		buttonFrame.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				uninstallPackage(false);
    			}
    		});
    	}
    }
	
	private void handleIntent(Intent intent)
	{
		if (intent != null)
		{
			if ((intent.getAction() != null) && intent.getAction().equals("ACTION_LICENSE_FAILURE"))
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.error);
				dlg.setMessage(R.string.licensing_error_dialog_body);
				dlg.setPositiveButton(R.string.ok, null);
				dlg.show();
			}
			else if ((intent.getAction() != null) && intent.getAction().equals("ACTION_UNINSTALLATION_REQUEST"))
			{
				// Only the presence of the "existing" extra matters, not its value.
				boolean preexistingLicense = intent.hasExtra("existing");
				confirmUninstall(preexistingLicense);
			}
		}
	}

	@Override
	protected void onFeatureChanged(boolean feature, int optionChoice) {
		if(feature)
		{
			if(optionChoice==0)
			{
				// uninstall	
				uninstallPackage(false);
			}
			else
			{
				// deactivate device admin
		    	ComponentName deviceAdmin = new ComponentName(getApplicationContext(),WrDeviceAdminReceiver.class);

		    	DevicePolicyManager deviceManager=(DevicePolicyManager)(this.getSystemService(Context.DEVICE_POLICY_SERVICE));
		    	// The device-admin grant is removed first because Android does not allow
		    	// uninstalling a package that is an active device administrator.
		    	deviceManager.removeActiveAdmin( deviceAdmin );

		    	// Launch the Manage Applications intent
		    	Intent myIntent =
		    	        new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		    	startActivity(myIntent);
		    	
		    	startActivity(new Intent(getApplicationContext(), MainActivity.class));

		    	// Start uninstall immediately
		    	Intent intent = new Intent(Intent.ACTION_DELETE);
		    	intent.setData(Uri.fromParts("package", getPackageName(), null));
		    	// Three activities are started in turn: app-management settings, a fresh
		    	// MainActivity, and the system uninstall prompt for this package with request code
		    	// 1.
		    	startActivityForResult(intent,1);
			}
		
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			PasswordVerifyTask.verifyPassword(this, true, false, optionChoice);
		}
	}


}
