package com.obdator.security.lockscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.AppResources;
import com.obdator.security.account.PersistenceManager;
import com.obdator.security.account.PersistenceStore;
import com.obdator.security.authentication.LoginFailurePolicy;
import com.obdator.security.authentication.LoginGuardActivity;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.logging.ContextCheck;
import com.obdator.security.logging.Logger;

import java.util.List;

/**
 * Full-screen lock screen shown while a lock is active. Its collaborators are static and must be
 * set through configure before it starts.
 */
public class LockDownActivity extends LoginGuardActivity {
	private static LockSession lockHandler = null;
	private static LockPolicy lockPolicy = null;
	private static EmergencyChecker emergencyChecker = null;
	private static LoginFailurePolicy authenticator = null;
	private static PersistenceStore lockStore = null;
	private static ContextCheck loginChecker = null;
	public volatile boolean waitFinished;
	private long lockUntil;
	private int failedAttempts;
	private static Class<? extends Activity> fallbackActivity = null;
	private static LockDownActivity currentInstance = null;
	private boolean launchingUnlock = false;
	private Button emergencyButton;

	/**
	 * Stores the collaborators shared by every instance. lockStore is not set here; onCreate
	 * fetches it.
	 */
	public static void configure(final Class<? extends Activity> resumeClass,
			final LockSession handler,
			final LockPolicy policy,
			final ContextCheck master,
			final EmergencyChecker em,
			final LoginFailurePolicy loginFailPolicy) {

		fallbackActivity = resumeClass;
		lockHandler = handler;
		lockPolicy = policy;
		loginChecker = master;
		emergencyChecker = em;
		authenticator = loginFailPolicy;
	}

	/**
	 * True only when every collaborator is set, lockStore has been fetched and PersistenceManager
	 * is initialized. Otherwise onCreate finishes at once.
	 */
	public static boolean launchLoginScreen() {
		return (lockHandler != null &&
				lockPolicy != null &&
				loginChecker != null &&
				emergencyChecker != null &&
				lockStore != null &&
				authenticator != null &&
				PersistenceManager.isInitialized());
	}

	/**
	 * Closes the visible lock screen, if any, and forgets it. LockReceiver calls this on shutdown.
	 */
	public static void handleLoginFailure() {
		if (currentInstance != null) {
			currentInstance.finish();
			currentInstance = null;
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before launchLoginScreen, which also requires lockStore to be non-null.
		lockStore = PersistenceManager.getStore();

		if (! launchLoginScreen()) {
			Logger.error("LockDownActivity instantiated before initialized");
			finish();
			return;
		}

		setContentView(AppResources.Layout.lockdown);

		// These flags let the screen appear over the keyguard, wake the display and hide the
		// status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The lock is applied before isLockActive is checked. A lock that is already lifted sends
		// the user to fallbackActivity, if one is set.
		lockHandler.applyLock(this);
		OverlayManager.getInstance().stop();

		if (! lockHandler.isLockActive(this)) {
			// Lock lifted, return to app
			if (fallbackActivity != null) {
				startActivity(new Intent(this, fallbackActivity));
			}
			finish();
			return;
		}

		getWindow().setBackgroundDrawableResource(AppResources.Drawable2.bggradient_red);

		// Lets the lock message change live. Each changed key is passed to getLockMessage.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);

		final String statusMessage = lockHandler.getLockBanner(getApplicationContext());
		// A null or empty banner leaves the message layout as the layout file defines it.
		if (statusMessage != null && statusMessage.compareTo("") != 0) {
			LinearLayout l = (LinearLayout) findViewById(AppResources.Id.LockMessageLayout);
			if (l.getVisibility() != View.VISIBLE) {
				l.setVisibility(View.VISIBLE);
			}
			TextView tv = (TextView) findViewById(AppResources.Id.LockMessageText);
			tv.setText(statusMessage);
		}

		final boolean theftMode = lockPolicy.isEmergencyMode(this);
		ImageView iv = ((ImageView) findViewById(AppResources.Id.StatusImage));
		iv.setImageResource(AppResources.Drawable2.statusred);

		TextView tv = ((TextView) findViewById(AppResources.Id.StatusText));
		tv.setText(AppResources.String.lockdown_status);
		
		TextView statusLine = (TextView) findViewById(AppResources.Id.StatusLine1Text);
		if (theftMode) {
			statusLine.setText(AppResources.String.lockdown_line1_alt);
		}
		else {
			statusLine.setText(AppResources.String.lockdown_line1);
		}
		statusLine.setVisibility(View.VISIBLE);
		
		final String loginMock = lockStore.getAuthResult();
		// Recovery login is offered only when the policy allows it and a non-empty stored auth
		// result exists.
		final boolean hasLoginMock = lockPolicy.isRecoveryAvailable() && loginMock != null && loginMock.length() > 0;
		final boolean unlockEnabled = lockHandler.isUnlockEnabled(this);
		final Button b1 = ((Button) findViewById(AppResources.Id.Button1));
		b1.setText(getString(AppResources.String.lockdown_unlock_button));
		b1.setVisibility(View.VISIBLE);
		
		// With unlock disabled, no listener is attached and the button is shown disabled.
		if (unlockEnabled) {
			final boolean launchRecovery = hasLoginMock;
			b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again on every click, because unlock permission can change after the
					// screen was built.
					if (!lockHandler.isUnlockEnabled(LockDownActivity.this)) {
						return;
					}

					// Order matters. Without loginChecker support the device unlocks directly.
					// Emergency mode hands off to startUnlockFlow. Only after that is recovery or
					// the master password tried.
					if (! loginChecker.isSupported(getApplicationContext())) {
						unlockDevice(getApplicationContext());
					}
					else if (lockPolicy.isEmergencyMode(LockDownActivity.currentInstance)) {
						finishWithCancel();
					}
					else if (launchRecovery) {
						// Keeps the next onPause from calling restartTopPackage while the login
						// screen opens.
						launchingUnlock = true;
						requireLogin();
					}
					else {
						promptForMasterPassword(false);
					}
				}
			});
		}

		b1.setEnabled(unlockEnabled);

		// Forgot-password needs unlock enabled, the master password as primary, no emergency mode
		// at build time and a stored recovery result.
		if (unlockEnabled && lockStore.isMasterPasswordPrimary() && !theftMode && hasLoginMock) {
			Button b2 = ((Button) findViewById(AppResources.Id.Button2));
			b2.setText(getString(AppResources.String.forgot_password));
			b2.setVisibility(View.VISIBLE);

			b2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!lockHandler.isUnlockEnabled(LockDownActivity.this)) {
						return;
					}

					if (lockPolicy.isEmergencyMode(LockDownActivity.currentInstance)) {
						launchingUnlock = true;
						unlockDevice(getApplicationContext());
					}
					else {
						promptForMasterPassword(true);
					}
				}
			});
		}
		
		emergencyButton = (Button) findViewById(AppResources.Id.btnEmergency);

		emergencyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setAction("com.android.phone.EmergencyDialer.DIAL");

					// An explicit component sends the intent only to the phone app's emergency
					// dialer. Request code 2 is the emergency call.
					ComponentName component = ComponentName.unflattenFromString("com.android.phone/.EmergencyDialer");
					i.setComponent(component);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

					startActivityForResult(i, 2);
				}
				catch (ActivityNotFoundException ex) {
					// Fall back to the alternative emergency dialer component
					try {
						Intent i = new Intent(Intent.ACTION_DIAL);
						i.setAction("com.android.phone.EmergencyDialer.DIAL");

						ComponentName component = ComponentName.unflattenFromString("com.android.phone/.SemcEmergencyDialer");
						i.setComponent(component);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

						startActivityForResult(i, 2);
					}
					catch (ActivityNotFoundException ex2) {
						// Can't find a way to launch the emergency dialer
						Toast.makeText(LockDownActivity.this, getResources().getString(AppResources.String.lockdown_no_emergency_dialer),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		// The button stays wired but is hidden when no emergency access is reported.
		if (! emergencyChecker.isEmergencyAvailable(this)) {
			emergencyButton.setVisibility(View.GONE);
		}

		// Set only after the UI is built, so static callers such as unlockDevice act on a fully
		// set-up screen.
		currentInstance = this;
		
		refreshState();
	}

	/**
	 * A null message leaves the layout untouched. An empty one hides it. Anything else shows it.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			String statusMessage = lockHandler.getLockMessage(getApplicationContext(), key);
			if (statusMessage != null) {
				LinearLayout l = (LinearLayout) findViewById(AppResources.Id.LockMessageLayout);
				if (statusMessage.compareTo("") != 0) {
					if (l.getVisibility() != View.VISIBLE) {
						l.setVisibility(View.VISIBLE);
					}

					TextView tv = (TextView) findViewById(AppResources.Id.LockMessageText);
					tv.setText(statusMessage);
				}
				else {
					l.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Re-reads the lockout from the store on each resume and restarts the ticker while a lockout
	 * is pending.
	 */
	@Override
	public void onResume() {
		super.onResume();
		OverlayManager.getInstance().stop();
		// Unlock is off only while a wipe is pending (remote command or attempts run out): do it.
		if (!lockHandler.isUnlockEnabled(this)) {
			super.wipeDevice();
		}
		
		refreshState();
		if (lockUntil != 0) {
			startCountdown();
		}
	}

	/**
	 * Loads the master password failure count and the lockout end time. An expired lockout is
	 * cleared in memory and in the store. Buttons are enabled only with no lockout pending.
	 */
	private void refreshState() {
		failedAttempts = lockStore.getMasterPasswordFailedAttempts();
		lockUntil = lockStore.getLockoutTime();

		// A lockUntil of 0 means no lockout.
		if (lockUntil != 0 && lockUntil <= System.currentTimeMillis()) {
			lockUntil = 0;

			lockStore.setLockoutTime(0);
			failedAttempts = 0;
			lockStore.setMasterPasswordFailedAttempts(0);
			lockStore.setFailedLoginCount(0);
		}

		boolean enabled = (lockUntil == 0);

		if (enabled) {
			TextView tv = (TextView) findViewById(AppResources.Id.StatusLine2Text);
			tv.setVisibility(View.GONE);
		}

		((Button) findViewById(AppResources.Id.Button1)).setEnabled(enabled && lockHandler.isUnlockEnabled(this));
		((Button) findViewById(AppResources.Id.Button2)).setEnabled(enabled);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a passed credentials challenge unlocks the device; a remedy picked after failures
		// also comes back RESULT_OK and must not.
		if (handleActivityResult(requestCode, resultCode, data)) {
			if (requestCode == LOGIN_CHALLENGE && resultCode == RESULT_OK) {
				unlockDevice(getApplicationContext());
			}
		}
	}

	/**
	 * Back is ignored so the lock cannot be dismissed.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	
	// Hardware, call and media keys are swallowed while the device is locked
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_EXPLORER:
		case KeyEvent.KEYCODE_ENVELOPE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_NOTIFICATION:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			result = true;
			break;
		
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		
		return result;
	}

	/**
	 * Leaving the screen while the lock is on calls restartTopPackage.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		restartTopPackage();
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
		if (currentInstance == this) {
			currentInstance = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		// The one pause after launchingUnlock is set is exempt. The flag is cleared so the next
		// pause counts again.
		if (launchingUnlock) {
			launchingUnlock = false;
		}
		else {
			restartTopPackage();
		}
	}
	
	/**
	 * Does nothing in emergency mode or once the lock is lifted. Otherwise it scans up to 20
	 * running tasks for one topped by this class and restarts that task's package.
	 */
	private void restartTopPackage() {
		if (!lockPolicy.isEmergencyMode(this) && lockHandler.isLockActive(this)) {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(20);

			for (ActivityManager.RunningTaskInfo task : taskList) {
				ComponentName topActivity = task.topActivity;
				final String className = topActivity.getClassName();
				String pkg = topActivity.getPackageName();
									     
				if (className.equals(LockDownActivity.this.getClass().getCanonicalName()))
				{
					((ActivityManager) getSystemService(ACTIVITY_SERVICE)).restartPackage(pkg);
					break;
				}
			}
		}
	}
	
	/**
	 * Counts and persists each rejection. A getChecksum of 0 means no wipe limit, only throttling.
	 * Otherwise, with a limit of 5, the fourth failure shows one attempt left and the fifth wipes
	 * the device.
	 */
	@Override
	protected void onMasterPasswordRejected() {
		failedAttempts += 1;
		lockStore.setMasterPasswordFailedAttempts(failedAttempts);
		
		int wipeAttempts = lockStore.getChecksum();
		
		if (wipeAttempts == 0) {
			Toast.makeText(currentInstance, getString(AppResources.String.login_master_password_wrong),
					Toast.LENGTH_SHORT).show();

			int throttleAttempts = lockStore.getAttemptWindow();
			// With getAttemptWindow 3, the third and later failures start the countdown. A value
			// of 0 disables throttling.
			if (throttleAttempts != 0 && failedAttempts >= throttleAttempts) {
				startCountdown();
			}
		}
		else if (wipeAttempts - failedAttempts > 0) {
			String message = LoginManager.buildWipeCountdownMessage(LockDownActivity.currentInstance, failedAttempts, wipeAttempts);
			Toast.makeText(currentInstance, message, Toast.LENGTH_LONG).show();
			final TextView tv = (TextView) findViewById(AppResources.Id.StatusLine2Text);
			tv.setVisibility(View.VISIBLE);
			tv.setText(message);
		}
		else {
			wipeDevice();
		}
	}
	
	/**
	 * The policy records the exhaustion when it is configured; the base class then wipes.
	 */
	@Override
	protected void wipeDevice() {
		if (lockPolicy != null) {
			lockPolicy.onAttemptsExhausted(this);
		}
		super.wipeDevice();
	}
	
	@Override
	protected void onNoRecoveryAction() {
		startCountdown();
	}

	@Override
	public LoginFailurePolicy getLoginFailurePolicy() {
		return authenticator;
	}

	@Override
	protected boolean verifyMasterPassword(final Context ctx, final String password) {
		return loginChecker.isSupported(ctx, password);
	}

	@Override
	protected void onMasterPasswordAccepted() {
		unlockDevice(getApplicationContext());
	}
	
	@Override
	protected void showRetryDialog(boolean isRetry) {
		startCountdown();
	}

	/**
	 * The interval comes from the authenticator, and 0 becomes 60. It is multiplied by 1000 and
	 * added to now, so 60 ends the lockout 60,000 ms later.
	 */
	private void startCountdown() {
		long minutes = authenticator.getFailedLoginResetInterval(this);

		if (minutes == 0) {
			minutes = 60;
		}

		// An end time already loaded from the store is kept, so resuming does not extend the
		// lockout.
		if (lockUntil == 0) {
			lockUntil = minutes * 1000L + System.currentTimeMillis();
			lockStore.setLockoutTime(lockUntil);
		}

		// A past end time shows nothing and starts no ticker.
		if (lockUntil < System.currentTimeMillis()) {
			return;
		}

		final TextView tv = (TextView) findViewById(AppResources.Id.StatusLine2Text);

		tv.setVisibility(View.VISIBLE);
		tv.setText("");

		// Disables both buttons while lockUntil is set.
		refreshState();

		waitFinished = false;

		// Updates the remaining wait time once a second until it runs out or the lock is lifted
		Thread n = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// Interrupts are ignored; the loop just runs its next tick.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					// waitFinished is set later on the UI thread. The check below may see the
					// previous tick's value and stop one second late.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waitFinished = (currentInstance == null || currentInstance.lockDevice());
						}
					});

					if (waitFinished || !lockHandler.isLockActive(getApplicationContext())) {
						return;
					}
				}
			}
		});

		n.start();
	}

	/**
	 * Updates the countdown text. Returns true once the lockout has ended, after refreshState has
	 * cleared it.
	 */
	public boolean lockDevice() {
		// Integer division truncates, so 1,999 ms gives 1 s.
		long remaining = (lockUntil - System.currentTimeMillis())/1000;

		if (remaining > 0) {
			String line2Text;

			if (remaining > 60) {
				// Over 60 s shows whole minutes rounded up: 61 s gives (61+59)/60 = 2.
				long remainingLocal = (remaining + 59) / 60;

				if (remainingLocal == 1) {
					line2Text = getString(AppResources.String.login_failure_wait_minutes_singular, remainingLocal);
				} else {
					line2Text = getString(AppResources.String.login_failure_wait_minutes_plural, remainingLocal);
				}
			} else {
				if (remaining == 1) {
					line2Text = getString(AppResources.String.login_failure_wait_seconds_singular, remaining);
				} else {
					line2Text = getString(AppResources.String.login_failure_wait_seconds_plural, remaining);
				}
			}

			final TextView tv = (TextView) findViewById(AppResources.Id.StatusLine2Text);
			tv.setText(line2Text);

			return false;
		} else {
			refreshState();
			return true;
		}
	}

	/**
	 * Clears the lock, the stored counters and the lockout time, then closes any visible screen
	 * with RESULT_OK. With no screen open, only the state is reset.
	 */
	public static void unlockDevice(final Context ctx) {
		// Also called with no screen ever created in this process, so the store is fetched here too.
		lockStore = PersistenceManager.getStore();
		lockHandler.clearLock(ctx);
		lockStore.setMasterPasswordFailedAttempts(0);
		lockStore.setFailedLoginCount(0);

		lockStore.setLockoutTime(0);

		if (currentInstance != null) {
			currentInstance.setResult(RESULT_OK);
			currentInstance.finish();
		}
	}

	public static void finishWithCancel() {
		// The context handed over is currentInstance, which is null when no screen is shown.
		lockHandler.startUnlockFlow(currentInstance);
	}
}
