/*
 * Shows a list of apps for one privacy-audit category, or per-app battery usage, chosen by a
 * string extra on the launching intent. loadSubitems fills the static lists that the adapter and
 * the click handler index by position, and tapping a row opens the system app details screen. When
 * that screen returns with the same request code, scanIfChanged compares the installed package
 * count with a stored total. If the count differs, a ScanTask rebuilds the four static category
 * sets from requested permissions, saves their counts and joined package names to preferences, and
 * then the activity finishes.
 */
package com.obdator.security.sme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyAuditSubitemsActivity extends SecureActivity {

	/**
	 * Chooses which list getCount, getView and the click handler index; it is static, so
	 * loadSubitems resets it to false on every load before one branch may set it.
	 */
	private static boolean batteryMode = false;
	/**
	 * Must be non-null whenever batteryMode is true, because getCount calls size() on it.
	 */
	private static ArrayList<BatteryEntry> batteryEntries = null;

	/**
	 * Assigned in loadSubitems before loadBatteryEntries runs, because the BatteryEntry
	 * constructor looks packages up through it.
	 */
	protected static PackageManager packageManager = null;
	protected static List<PackageInfo> installedPackages = new ArrayList<PackageInfo>();
	/**
	 * Filled by ScanTask and read in its onResult; as sets they hold each package name at most
	 * once, even when an app requests several matching permissions.
	 */
	private static HashSet<String> messageApps = new HashSet<String>();
	private static HashSet<String> moneyApps = new HashSet<String>();
	private static HashSet<String> identityApps = new HashSet<String>();
	private static HashSet<String> locationApps = new HashSet<String>();

	/**
	 * Created on the first rescan and reused for later ones.
	 */
	private FinishCallback scanCallback = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_audit_subitems);

		// Must run before the adapter is set, because getCount reads batteryMode and the lists
		// this call fills.
		loadSubitems();

		final ListView listView = (ListView) findViewById(R.id.ListView01);
		listView.setAdapter(new AppListAdapter(getApplicationContext()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String appPackage = "";
				if (batteryMode) {
					BatteryEntry entry = batteryEntries.get(position);
					// An entry with no package info yields an empty name, which openAppDetails
					// ignores.
					appPackage = entry.packageInfo != null ? entry.packageInfo.packageName : "";
				} else {
					appPackage = installedPackages.get(position).packageName;
				}
				openAppDetails(appPackage);
			}
		});
		// Sized once the list has been laid out, so the rows are measured at its real width.
		listView.post(new Runnable() {
			public void run() {
				sizeListToContent(listView);
			}
		});
	}

	/**
	 * Delegates to scanIfChanged, so the activity finishes only when a rescan actually runs and
	 * completes.
	 */
	private void scanInstalledApps() {
		if (scanCallback == null) {
			scanCallback = new FinishCallback();
		}
		scanIfChanged(getApplicationContext(), scanCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Same request code that openAppDetails uses; the installed apps may have changed while
		// the user was in settings, so the stored audit is checked again.
		if (requestCode == 1878934) { // returning from the app details settings screen
			scanInstalledApps();
		}
	}

	/**
	 * Makes the list tall enough to show every row inside the outer ScrollView. For example, 3
	 * rows of 60 px with 1 px dividers give 60*3 + 1*2 = 182 px.
	 */
	private void sizeListToContent(ListView listView) {
		ListAdapter listadap = listView.getAdapter();
		if (listadap != null) {
			int totalHeight = 0;
			// AT_MOST the list width lets row text wrap at the real width, while an UNSPECIFIED
			// height lets each row report its natural height.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
			for (int i = 0; i < listadap.getCount(); i++) {
				// Passing null as convertView inflates a fresh row for measuring, so rows already
				// on screen are left alone.
				View listItem = listadap.getView(i, null, listView);
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Math.max keeps the divider count at zero for an empty list instead of -1.
			params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listadap.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();

			((ScrollView) PrivacyAuditSubitemsActivity.this.findViewById(R.id.privacyAuditScrollView)).fling(100);
		}
	}

	private class AppListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AppListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return batteryMode ? batteryEntries.size() : installedPackages.size();
		}

		/**
		 * Returns the position itself; callers read the static lists directly by index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row gets its child views looked up once and cached in a ViewHolder tag, while
			// a recycled row reuses that cache.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.privacy_audit_applist_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.name = (TextView) convertView.findViewById(R.id.app_name);
				holder.description = (TextView) convertView.findViewById(R.id.app_desc);
				holder.moreButton = (Button) convertView.findViewById(R.id.more_info_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (batteryMode) {
				final BatteryEntry entry = batteryEntries.get(position);
				holder.name.setText(entry.label);
				holder.description.setText(" " + entry.describe());
				// Without package info there is nothing to open, so the arrow is hidden and a
				// default icon is shown.
				if (entry.packageInfo == null) {
					holder.icon.setImageResource(R.drawable.default_app_icon);
					holder.moreButton.setVisibility(View.GONE);
				} else {
					if (entry.packageInfo.applicationInfo == null) {
						holder.icon.setImageResource(R.drawable.default_app_icon);
					} else {
						holder.icon.setImageDrawable(packageManager.getApplicationIcon(entry.packageInfo.applicationInfo));
					}
					holder.moreButton.setVisibility(View.VISIBLE);
					// The listener is replaced on every bind, so a recycled row never keeps the
					// entry of an earlier position.
					holder.moreButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openAppDetails(entry.packageInfo.packageName);
						}
					});
				}
			} else {
				holder.icon.setImageDrawable(packageManager.getApplicationIcon(installedPackages.get(position).applicationInfo));
				holder.name.setText(packageManager.getApplicationLabel(installedPackages.get(position).applicationInfo));
				holder.description.setText("version " + installedPackages.get(position).versionName);
				holder.moreButton.setVisibility(View.VISIBLE);
				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openAppDetails(installedPackages.get(position).packageName);
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView name;
			TextView description;
			Button moreButton;
		}
	}

	/**
	 * Maps each of five type strings to a breadcrumb title, a status text and a data source. The
	 * four permission types read a stored array of package names, while the battery type builds
	 * BatteryEntry objects. Any other string shows an error status and leaves the list empty.
	 */
	private void loadSubitems() {
		packageManager = getPackageManager();
		// The list is static, so it must be cleared or packages from an earlier load would stay in
		// it.
		installedPackages.clear();
		batteryMode = false;
		String intentType = getIntent().getStringExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE");
		if (intentType == null) {
			Toast.makeText(getApplicationContext(), "Don't pass null to me", Toast.LENGTH_SHORT).show();
			// finish() does not stop onCreate, so the list is still built, empty, before the
			// activity closes.
			finish();
		} else {
			// Stays empty for the battery and unknown types, so the loop below adds nothing for
			// them.
			String[] packageArray = new String[0];
			if (intentType.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_MESSAGES")) {
				setBreadcrumbTitle(R.string.appinspector_subitems_messages_title);
				showStatusMessage(0, R.string.privacy_audit_settings_can_access_messages_text);
				packageArray = AppPreferences.getAuditKeepMessages(getApplicationContext());
			} else if (intentType.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_MONEY")) {
				setBreadcrumbTitle(R.string.appinspector_subitems_money_title);
				showStatusMessage(0, R.string.privacy_audit_settings_can_cost_you_money_text);
				packageArray = AppPreferences.getAuditKeepMoney(getApplicationContext());
			} else if (intentType.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_IDENTITY")) {
				setBreadcrumbTitle(R.string.appinspector_subitems_identity_title);
				showStatusMessage(0, R.string.privacy_audit_settings_can_read_identity_info_text);
				packageArray = AppPreferences.getAuditKeepIdentity(getApplicationContext());
			} else if (intentType.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_LOCATION")) {
				setBreadcrumbTitle(R.string.appinspector_subitems_location_title);
				showStatusMessage(0, R.string.privacy_audit_settings_can_track_your_location_text);
				packageArray = AppPreferences.getAuditKeepLocation(getApplicationContext());
			} else if (intentType.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_BATTERY")) {
				setBreadcrumbTitle(R.string.appinspector_subitems_battery_title);
				showStatusMessage(0, R.string.privacy_audit_battery_info_text);
				batteryMode = true;
				batteryEntries = loadBatteryEntries();
			} else {
				showStatusMessage(R.string.error, R.string.error);
			}

			// Names that no longer resolve are skipped, so the list can be shorter than the stored
			// array.
			if (packageArray.length > 0) {
				for (String packageName : packageArray) {
					try {
						PackageInfo info = packageManager.getPackageInfo(packageName, 0);
						installedPackages.add(info);
					} catch (PackageManager.NameNotFoundException e) {
						// if the app has been disabled or uninstalled, just don't add it to the list
					}
				}
			}
		}
	}

	/**
	 * One battery usage row. The label starts as the string from BatteryStats and is used as a
	 * package name for lookup. It is replaced by the app label when that lookup succeeds.
	 */
	private static class BatteryEntry {
		private static String formatNumber(double value) {
			// String.format without a Locale uses the default locale, so the decimal separator can
			// be a comma.
			return String.format("%.2f", value);
		}
		/**
		 * Static and shared by every entry; loadBatteryEntries sets it before any describe call.
		 * With a total of zero, double division gives Infinity or NaN instead of throwing.
		 */
		private static double totalCharge = 0;
		private String label;
		private double charge;
		private PackageInfo packageInfo;
		/**
		 * Multiplies the input by 1000/3600, then picks a unit. For example, 720 gives 200, which
		 * is above 100, so the result is "0.20mAh". An input of 180 gives 50, shown as "50.00uAh".
		 */
		private String formatCharge(double mAs) {
			double uAh = mAs*1000/3600;
			if (uAh > 100)
				return formatNumber(uAh / 1000) + "mAh";
			return formatNumber(uAh) + "uAh";
		}

		private String describe() {
			// Example: a charge of 360 with a total of 3600 gives 100, which is not above 100, so
			// the result is "100.00uAh (10.00%)".
			return formatCharge(charge)+" ("+formatNumber(charge / totalCharge * 100)+"%)";
		}

		public BatteryEntry(String label_, Double charge_) {
			label = label_;
			// A null charge counts as 0.
			charge = charge_ == null ? 0 : charge_;
			try {
				packageInfo = packageManager.getPackageInfo(label, 0);
				try {
					// If reading the label throws, the label stays the package name. An empty app
					// label also falls back to the original string.
					label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
				} catch (Exception e) {}
				if (label.length() < 1)
					label = label_;
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
			}
		}
	}
	/**
	 * Entries follow the TreeMap's ascending key order, so rows appear sorted by charge. A null
	 * map gives an empty list.
	 */
	private static ArrayList<BatteryEntry> loadBatteryEntries() {
		TreeMap<Double, String> entries = BatteryStats.getSmallSippers();
		// Set before the entries are built, so every describe call divides by the same total.
		BatteryEntry.totalCharge = BatteryStats.getTotalHistoryPower();
		ArrayList<BatteryEntry> list;
		if (entries == null)
			list = new ArrayList<BatteryEntry>(0);
		else {
			list = new ArrayList<BatteryEntry>(entries.size());
			for (Map.Entry<Double, String> entry : entries.entrySet())
				list.add(new BatteryEntry(entry.getValue(), entry.getKey()));
		}
		return list;
	}

	private void setBreadcrumbTitle(int breadcrumbTitleID) {
		CustomLayouts.BreadCrumbs breadCrumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
		breadCrumbs.setNavigationFromResources(breadcrumbTitleID, R.drawable.ic_menu_back, createFinishListener());
	}

	private void showStatusMessage(int title, int message) {
		CustomLayouts.StatusBand status = (CustomLayouts.StatusBand) findViewById(R.id.statusBand);
		status.setStatusFromResource(R.drawable.statusinfo, title, message);
	}

	/**
	 * An empty name does nothing. The standard details action is tried first. If starting it
	 * throws, an explicit settings component is tried with the package passed in two extras. If
	 * neither starts, the tap is silently ignored. Both paths use the request code that
	 * onActivityResult checks.
	 */
	protected void openAppDetails(String appPackage) {
		if (appPackage.length() > 0) {
			try {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:"+appPackage));
				startActivityForResult(intent, 1878934);
			} catch (Exception e) {
				try {
					// fallback for the older settings app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
					intent.putExtra("pkg", appPackage);
					intent.putExtra("com.android.settings.ApplicationPkgName", appPackage);
					startActivityForResult(intent, 1878934);
				} catch (ActivityNotFoundException e1) {
				}
			}
		}
	}

	interface ScanCallback {
		public void onComplete();
	}

	private class FinishCallback implements ScanCallback {
		@Override
		public void onComplete() {
			finish();
		}
	}

	/**
	 * Calls the callback at most once and then drops the reference, so a later onResult does not
	 * call it again or keep the activity referenced.
	 */
	private static class ScanCompleteTask extends ScanTask {
		ScanCallback callback = null;
		ScanCompleteTask(Context ctx, ScanCallback callback_) {
			super(ctx);
			callback = callback_;
		}
		@Override
		protected void onResult(Void unused) {
			super.onResult(unused);
			if (callback != null)
				callback.onComplete();
			callback = null;
		}
	}

	/**
	 * Only a change in the number of installed packages triggers a rescan. An install paired with
	 * an uninstall leaves the count unchanged and is not detected. When no scan runs, the callback
	 * is never called. The stored total defaults to 0 before the first scan.
	 */
	public static void scanIfChanged(Context ctx, final ScanCallback callback) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		int prevAppCount = sp.getInt("PREF_SETTINGS_AUDIT_COUNT_TOTAL", 0);
		List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
		if (packages.size() != prevAppCount)
			new ScanCompleteTask(ctx, callback).execute();
	}

	/**
	 * The installed package list is captured once, in the constructor. doInBackground2 sorts
	 * non-own, untrusted packages into the static category sets by their requested permissions,
	 * and onResult saves the results to preferences.
	 */
	private static class ScanTask extends SafeAsyncTask<Void, String, Void> {
		private List<PackageInfo> packages = null;
		private String ownPackageName = "undefined";
		private Context context = null;
		ScanTask(Context ctx) {
			context = ctx;
			if (context != null)
				packages = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
		}

		@Override
		protected Void doInBackground2(Void... unused) {
			// The sets are static and shared, so they are cleared before every scan, even one that
			// stops early for a null context.
			messageApps.clear();
			moneyApps.clear();
			identityApps.clear();
			locationApps.clear();
			// With a null context nothing is scanned, and onResult also returns without saving.
			if (context == null)
				return null;
			ownPackageName = context.getPackageName();
			for (int i = 0 ; i < packages.size(); i++) {
				try {
					PackageInfo packageInfo = packages.get(i);
					if (ownPackageName.equals(packageInfo.packageName))
						continue;
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Apps judged trusted are skipped entirely, and a null permission array means
					// the app requested none.
					if (!isTrustedApp(appInfo) && packageInfo.requestedPermissions != null) {
						for (int p=0; p<packageInfo.requestedPermissions.length; p++) {
							if (isMessagePermission(packageInfo.requestedPermissions[p]))
								messageApps.add(appInfo.packageName);
							if (isMoneyPermission(packageInfo.requestedPermissions[p]))
								moneyApps.add(appInfo.packageName);
							if (isIdentityPermission(packageInfo.requestedPermissions[p]))
								identityApps.add(appInfo.packageName);
							if (isLocationPermission(packageInfo.requestedPermissions[p]))
								locationApps.add(appInfo.packageName);
						}
					}
					// Progress is published for every package except this app's own, including
					// trusted ones.
					publishProgress2(appInfo.packageName);
				}
				catch (Exception e) {}
			}
			return null;
		}

		@Override
		protected void onResult(Void unused) {
			super.onResult(unused);
			if (context == null)
				return;
			// Stores the size of the whole snapshot, including this app's own package;
			// scanIfChanged compares the live count against this value.
			AppPreferences.putInt(context, "PREF_SETTINGS_AUDIT_COUNT_TOTAL", packages.size());
			AppPreferences.putInt(context, "PREF_SETTINGS_AUDIT_COUNT_MESSAGES", messageApps.size());
			AppPreferences.putInt(context, "PREF_SETTINGS_AUDIT_COUNT_MONEY", moneyApps.size());
			AppPreferences.putInt(context, "PREF_SETTINGS_AUDIT_COUNT_IDENTITY", identityApps.size());
			AppPreferences.putInt(context, "PREF_SETTINGS_AUDIT_COUNT_LOCATION", locationApps.size());

			// Names are joined with "+-+" separators; an empty set stores an empty string.
			AppPreferences.putString(context, "PREF_SETTINGS_AUDIT_KEEP_MESSAGES", joinNames(messageApps));
			AppPreferences.putString(context, "PREF_SETTINGS_AUDIT_KEEP_MONEY", joinNames(moneyApps));
			AppPreferences.putString(context, "PREF_SETTINGS_AUDIT_KEEP_IDENTITY", joinNames(identityApps));
			AppPreferences.putString(context, "PREF_SETTINGS_AUDIT_KEEP_LOCATION", joinNames(locationApps));

			// Stored as milliseconds since the epoch.
			AppPreferences.putLong(context, "PREF_SETTINGS_AUDIT_LAST_SCAN", new Date().getTime());
		}

		/**
		 * A null appInfo counts as trusted, so that package is skipped. Apps under /system/, one
		 * fixed package name, and packages accepted by LicenseManager also count as trusted.
		 */
		private static boolean isTrustedApp(ApplicationInfo appInfo) {
			if (appInfo == null)
				return true;
			if (appInfo.sourceDir.startsWith("/system/")) // installed on the system partition
				return true;
			String appId = appInfo.packageName;
			if (appId == null)
				return false;
			if (appId.equals("com.android.vending"))
				return true;
			if (LicenseManager.isTrustedPackage(appId))
				return true;
			return false;
		}

		/**
		 * Each check is a case-insensitive match against fixed permission names. The four groups
		 * share no name, so each permission falls into at most one category, though an app can
		 * land in several sets.
		 */
		private boolean isMessagePermission(String perm) {
			return perm.equalsIgnoreCase("android.permission.READ_SMS")
				|| perm.equalsIgnoreCase("android.permission.RECEIVE_MMS")
				|| perm.equalsIgnoreCase("android.permission.RECEIVE_SMS");
		}
		private boolean isMoneyPermission(String perm) {
			return perm.equalsIgnoreCase("android.permission.SEND_SMS")
				|| perm.equalsIgnoreCase("android.permission.CALL_PHONE");
		}
		private boolean isIdentityPermission(String perm) {
			return perm.equalsIgnoreCase("android.permission.GET_ACCOUNTS")
				|| perm.equalsIgnoreCase("android.permission.READ_OWNER_DATA")
				|| perm.equalsIgnoreCase("android.permission.READ_PHONE_STATE")
				|| perm.equalsIgnoreCase("android.permission.USE_CREDENTIALS");
		}
		private boolean isLocationPermission(String perm) {
			return perm.equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION")
				|| perm.equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION")
				|| perm.equalsIgnoreCase("android.permission.ACCESS_MOCK_LOCATION")
				|| perm.equalsIgnoreCase("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS");
		}
	}

	/**
	 * The separator goes only between names, so a null or empty set gives "". The order follows
	 * HashSet iteration and is not fixed; for example, {a, b} may give "a+-+b" or "b+-+a".
	 */
	public static String joinNames(HashSet<String> set) {
		StringBuilder builder = new StringBuilder();
		if (set != null) {
			for (String s : set) {
				if (builder.length() > 0)
					builder.append("+-+");
				builder.append(s);
			}
		}
		return builder.toString();
	}
}
