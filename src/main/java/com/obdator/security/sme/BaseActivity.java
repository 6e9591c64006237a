/*
 * Base activity that the app's screens extend. It sets up the window, crash handling and analytics
 * around the lifecycle, and on large screens it adds a branded custom title bar that can carry a
 * Menu button. It also offers click-listener factories for opening help URLs, a EULA dialog, other
 * screens, the options menu, and finishing the activity. `setContentView(int)` keeps the inflated
 * layout in `contentRoot`, and `onDestroy` later walks that tree to drop its drawables.
 * `onPrepareOptionsMenu` watches for menu resources that have gone missing and forces a rotation
 * so they are reloaded.
 */
package com.obdator.security.sme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {

	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * activity, normally the main thread; `SafeHandler` logs BadTokenException instead of letting
	 * it crash.
	 */
	private Handler handler;

	public Handler getHandler() {
		return handler;
	}

	private static boolean sFlagOverride = false;
	/**
	 * Root of the layout inflated by `setContentView(int)`. It stays null if a subclass uses
	 * another `setContentView` overload, in which case `onDestroy` recycles nothing.
	 */
	protected ViewGroup contentRoot = null;

	/**
	 * Consulted only when the custom title bar was granted in `setContentView(int)`, to decide
	 * whether its Menu button is shown.
	 */
	protected abstract boolean shouldShowMenuButton();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every onCreate replaces the process-wide default uncaught-exception handler with a new
		// CrashHandler on the application context.
		super.onCreate(savedInstanceState);

		// Set our crash handler
		Thread
			.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

		// enable dithering for the window
		getWindow()
			.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// use a 32-bit pixel format
		getWindow()
			.setFormat(PixelFormat.RGBA_8888);

		GcmReceiver.register(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each session started here is closed in `onStop` under the same `isTrackingEnabled()`
		// check, so an override must return the same value in both callbacks. Each start also logs
		// a PageView event named after the concrete subclass, e.g. "name" ->
		// "ConfiguratorWelcomeScreen".
		if (isTrackingEnabled()) {
			AnalyticsReporter.startSession(this);

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("name", getClass()
				.getSimpleName());
			AnalyticsReporter.logEventWithParams("PageView", paramMap);
			AnalyticsReporter.logPageView();
		}
	}

	protected static void setFlagOverride(boolean flag) {
		sFlagOverride = flag;
	}

	@Override
	protected void onPause() {
		super.onPause();

		PasswordVerifyTask.dismissPrompt();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isTrackingEnabled()) {
			AnalyticsReporter.endSession(this);
		}
	}

	/**
	 * Subclasses override this to return false and skip analytics for their screen.
	 */
	protected boolean isTrackingEnabled() {
		// Enable tracking by default.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 is handled: if that child activity is cancelled, this activity
		// finishes too. Other codes fall through and are ignored.
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The view tree is released before `super.onDestroy()`, and the field is cleared so the
		// destroyed views are no longer referenced.
		recycleViews(contentRoot);
		contentRoot = null;
		super.onDestroy();
		System.gc();
	}

	public BaseActivity() {
		super();
		// Create the handler
		handler = new SafeHandler();
	}

	@Override
	public void setContentView(int id) {
		boolean addBranding = false;
		if (getResources().getBoolean(R.bool.WebrootOnXLargeScreen)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			centerWindow(this);
			addBranding = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		// Inflating with a null parent makes `contentRoot` the layout's own root; the cast needs
		// that root to be a ViewGroup.
		contentRoot = (ViewGroup) getLayoutInflater().inflate(id, null);
		setContentView(contentRoot);

		if (addBranding) {
			// The custom title layout can only be installed after content is set. It must contain
			// `titleMenuButton`, or `b` is null.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			Button b = (Button) findViewById(R.id.titleMenuButton);
			if (shouldShowMenuButton()) {
				b.setVisibility(View.VISIBLE);
				b.setText("Menu");
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BaseActivity.this.openOptionsMenu();
					}
				});
			} else {
				b.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Depth-first walk: children are visited before the node's own background and image are
	 * cleared. For a non-ViewGroup the cast fails and is swallowed, and likewise for the ImageView
	 * cast.
	 */
	private void recycleViews(View v) {
		if (v != null) {
			try {
				ViewGroup vg = (ViewGroup) v;
				for (int x = 0, l = vg.getChildCount(); x < l; x++) {
					recycleViews(vg.getChildAt(x));
				}
			} catch (Exception e) { /* Ignore */
			}

			try {
				v.setBackgroundDrawable(null);
			} catch (Exception e) { /* Ignore */
			}

			try {
				((ImageView) v).setImageDrawable(null);
			} catch (Exception e) { /* Ignore */
			}
		}
	}

	/**
	 * Only gravity is changed; all other window attributes are written back as they were.
	 */
	public static void centerWindow(Activity a) {
		android.view.Window w = a.getWindow();
		android.view.WindowManager.LayoutParams params = w.getAttributes();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		w.setAttributes(params);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stays false when the menu resource is missing, so the menu is not shown on that attempt.
		boolean flag = false;
		;
		try {
			// Touch the internal icon menu layout so a missing menu resource surfaces here
			int hede = 0;
			try {
				hede = Class
					.forName("com.android.internal.R$layout")
					.getField("icon_menu_layout")
					.getInt(null);
				Logger
					.info(
						"WebrootSecurity",
						String.format("onPrepareOptionsMenu: icon_menu_layout = 0x%08X", hede));
			} catch (Exception e) {
			}

			// The id comes from the platform's internal R class by reflection and stays 0 if the
			// lookup fails. Looking up a positive id throws NotFoundException when the resource
			// can no longer be resolved.
			if (hede > 0) {
				getResources()
					.getValue(hede, new TypedValue(), true);
			}
			flag = super.onPrepareOptionsMenu(menu);
		} catch (Resources.NotFoundException e) {
			Logger
				.error(
					"WebrootSecurity",
					"Menu resource is gone: flipping the screen orientation to restore resources.");

			final BaseActivity activity = this;
			// This handler is a local one, not the `SafeHandler` field.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					int orientation = getResources()
						.getConfiguration().orientation;
					if (orientation != Configuration.ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_PORTRAIT) {
						WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
						Display display = manager
							.getDefaultDisplay();
						if (display.getWidth() >= display
							.getHeight()) {
							orientation = Configuration.ORIENTATION_LANDSCAPE;
						}
					}

					// Requesting the opposite orientation and then the current one forces a
					// configuration change that reloads resources. For example, in portrait the
					// requests are landscape then portrait, which leaves the activity locked to
					// portrait.
					if (getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						activity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						activity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						activity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						activity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
			}, 100); // Give it 100 ms to settle.
		}

		return flag;
	}

	protected void openBaseUrl() {
		// An empty suffix opens the help base URL itself.
		openUrl("");
	}

	protected void openUrl(String url) {
		View.OnClickListener listener = new UrlClickListener(url);
		// The listener is run at once with a null view; `UrlClickListener.onClick` never reads its
		// view.
		listener.onClick(null);
	}

	protected View.OnClickListener createUrlListener(String url) {
		return new UrlClickListener(url);
	}

	protected View.OnClickListener createEulaListener(Activity activity, int title, int eulaResource) {
		return new EulaDialogClickListener(activity, title, eulaResource);
	}

	protected View.OnClickListener createFinishListener() {
		return new FinishClickListener();
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// Only the size bits are compared, so this branch runs on xlarge screens. The whole
		// `screenLayout` value is replaced with LARGE while the menu opens and then restored.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;

		} else {
			super.openOptionsMenu();
		}
	}

	protected View.OnClickListener createOptionsMenuListener() {
		return new OptionsMenuClickListener();
	}

	protected View.OnClickListener createActivityListener(Class<? extends BaseActivity> activityClass) {
		return new ActivityClassClickListener(activityClass);
	}

	private class ActivityClassClickListener implements View.OnClickListener {

		private Class<? extends BaseActivity> activityClass;

		public ActivityClassClickListener(Class<? extends BaseActivity> activityClass) {
			this.activityClass = activityClass;
		}

		/**
		 * Uses the outer activity's `startActivity`; any failure, such as an undeclared activity
		 * class, is logged rather than thrown.
		 */
		public void onClick(View v) {
			try {
				Intent intent = new Intent(getApplicationContext(), activityClass);
				startActivity(intent);
			} catch (Exception e) {
				Logger.error("WebrootSecurity", "Could not start activity as instructed", e);
			}
		}

	}

	private class FinishClickListener implements View.OnClickListener {

		public FinishClickListener() {
		}

		public void onClick(View v) {
			finish();
		}
	}

	private class OptionsMenuClickListener implements View.OnClickListener {

		public OptionsMenuClickListener() {
		}

		public void onClick(View v) {
			openOptionsMenu();
		}
	}

	private class EulaDialogClickListener implements View.OnClickListener {
		private int titleResId;
		private int messageResId;
		private Activity activity;

		public EulaDialogClickListener(Activity activity, int title, int eulaResource) {
			this.titleResId = title;
			this.messageResId = eulaResource;
			this.activity = activity;
		}

		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(titleResId);
			builder.setCancelable(true);
			// The OK button has no action; pressing it just closes the dialog.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			View view = activity
				.getLayoutInflater()
				.inflate(R.layout.eula, null);

			((TextView) view
				.findViewById(R.id.eulaText)).setText(messageResId);

			builder.setView(view);

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private class UrlClickListener implements View.OnClickListener {

		private String url;

		public UrlClickListener(String url) {
			this.url = url;
		}

		/**
		 * `url` is appended to the help base URL from MobilePortal; with no activity able to view
		 * it, a short toast is shown instead.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent
				.setData(Uri
					.parse(MobilePortal
						.getHelpUrl(BaseActivity.this) + url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast
					.makeText(BaseActivity.this, R.string.error_browser_not_found, Toast.LENGTH_SHORT)
					.show();
			}
		}
	}

	/**
	 * Empty hook for subclasses; nothing shown here calls it.
	 */
	protected void onFeatureChanged(boolean enabled, int featureResourceId) {
	}

	/**
	 * The shorter screen side in pixels decides. For example, 800x1280 at density 1.5 gives 800 >=
	 * 720 with density < 2, so it returns true. 1080x1920 at density 3.0 fails the density test
	 * and falls through to the resource flag on API 13+.
	 */
	public static boolean isLargeTablet(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int smallest = metrics.widthPixels;
		if (metrics.widthPixels > metrics.heightPixels) {
			smallest = metrics.heightPixels;
		}

		if (smallest >= 720) {
			if (metrics.density < 2.0) {
			  return true;
			}
		}
		if (Build.VERSION.SDK_INT > 12) {
			return context	.getResources()
							.getBoolean(R.bool.OnXLargeScreen);
		} else {
			return false;
		}
	}

	/**
	 * 800x1280 at density 1.5 gives 500. 1080x1920 at density 3.0 gives (int)(1080 * 0.75) = 810.
	 * 480x800 gives 360.
	 */
	public static int getDialogWidth(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int smallest = metrics.widthPixels;
		if (metrics.widthPixels > metrics.heightPixels) {
			smallest = metrics.heightPixels;
		}

		if (smallest >= 720) {
			if (metrics.density < 2.0) {
				return 500;
			}
		}

		return (int) (smallest * 0.75);
	}

	/**
	 * Handler that logs and drops BadTokenException instead of crashing.
	 */
	private static class SafeHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			try {
				super.dispatchMessage(msg);
			} catch (WindowManager.BadTokenException e) {
				Logger.info("BadTokenException ", e);
			}
		}
	}

}
