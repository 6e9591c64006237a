/*
 * Lists the network connections of this app's own process as tappable rows, and on a tap looks up
 * the remote address with a GeoIP service and shows the answer in a dialog. On each resume the
 * process id is found once through ActivityManager, handed to NetworkConnections, and the returned
 * list rebuilds the rows. A tap first filters out unspecified, loopback and one fixed address,
 * then starts a LookupThread under a progress dialog. The thread reuses a per-address cache or
 * fetches and SAX-parses XML, writes mText, latitude and longitude, and signals UpdateHandler. The
 * handler runs on the main thread, so it reads those fields only after the thread has written
 * them, then shows the whois dialog and dismisses the progress dialog.
 */
package com.obdator.security.sme;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.obdator.security.sme.NetworkConnections.ConnectionInfo;

public class PrivacyAuditNetworkActivity extends SecureActivity
{
	private static PackageManager packageManager = null;
	/**
	 * Replaced on every resume; being static, it is shared by every instance of this screen.
	 */
	private static LinkedList<ConnectionInfo> connections = null;
	private static LinearLayout networkList = null;
	private static TextView emptyView = null;
	private Context mContext = null;
	private ProgressDialog progressDialog = null;
	private UpdateHandler mUiHandler = null;
	private LookupThread mLookup = null;
	/**
	 * Stays -1 until findPid finds a matching process; after that the same id is reused for the
	 * life of this instance.
	 */
	private int mMyPid = -1;
	/**
	 * The lookup thread writes these three fields and showWhoisDialog reads them on the main
	 * thread after the handler message; a latitude and longitude of 0,0 means no location.
	 */
	private String mText = null;
	private double longitude = 0;
	private double latitude = 0;
	private AlertDialog.Builder alertBuilder = null;
	/**
	 * Keyed by the address string given to LookupThread, so an IPv4-mapped IPv6 address, once
	 * stripped, shares the entry of its IPv4 form; only successful lookups are stored, so a failed
	 * address is queried again on the next tap.
	 */
	private final HashMap<String, CachedResult> mInfoCache = new HashMap<String, CachedResult>();
	/**
	 * Guards mInfoCache, which a lookup thread may read or write while a newer thread started by
	 * another tap does the same.
	 */
	private final Object mResultCacheLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the setup methods and findViewById calls below, which all
		// look up views in it.
		setContentView(R.layout.privacy_audit_network);
		setupBreadCrumbs();
		setupButtonBar();
		setupStatusBand();
		PrivacyAuditNetworkActivity.packageManager = this.getPackageManager();
		this.mContext = this;
		this.mUiHandler = new UpdateHandler();
		PrivacyAuditNetworkActivity.networkList = (LinearLayout) findViewById(R.id.networklist);
		PrivacyAuditNetworkActivity.emptyView = (TextView) findViewById(R.id.empty);
	}

	@Override
	public void onPause()
	{
		// The lookup thread keeps running; when its message arrives later, progressDialog is
		// already null and the dismiss is skipped.
		dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume keeps the list current after the user returns to this screen.
		loadConnections();
	}

	private void loadConnections()
	{
		// Load the current connections for this process
		NetworkConnections.setPid(findPid());
		connections = NetworkConnections.getConnections();

		// now show them
		showConnections();
	}

	private void showConnections()
	{
		if(connections.size() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);

		// Child 0 stays in place and only rows from the previous load are dropped; with 4
		// children, the 3 views at indices 1 to 3 are removed.
		if(networkList.getChildCount() > 1)
		{
			networkList.removeViewsInLayout(1, networkList.getChildCount() - 1);
		}

		for(Iterator<ConnectionInfo> iter = connections.listIterator(); iter.hasNext();)
		{
			// bind tags the row's inner table with its ConnectionInfo, and onItemClickHandler
			// reads that tag back from the clicked view.
			ConnectionRowView cv = new ConnectionRowView(networkList.getContext());
			cv.bind(iter.next());
			cv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			networkList.addView(cv);
		}
	}

	/**
	 * Shows an AlertDialog containing the results of a whois lookup. If a latitude or longitude
	 * was provided, a button will be displayed that allows the user to view the location
	 * on Google Maps.
	 */
	private void showWhoisDialog()
	{
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Whois");
		alertBuilder.setMessage(mText);
		// Both values are 0 after a failed lookup, so the pinpoint button appears only for a
		// parsed location.
		if(latitude != 0 || longitude != 0)
		{
			alertBuilder.setPositiveButton(R.string.appinspector_network_monitor_pinpoint, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Locale.US keeps a dot as the decimal mark; latitude 48.137 and longitude
					// 11.575 format as +48.137000,+11.575000, while a comma locale would turn them
					// into a different query.
					Uri uri = Uri.parse("http://maps.google.com/maps?q="+String.format(Locale.US, "+%f,+%f", latitude, longitude)+"("+getString(R.string.appinspector_network_monitor_approximate_location)+")&iwloc=A&hl=en");
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}
		// A null listener means the button only closes the dialog.
		alertBuilder.setNegativeButton(R.string.appinspector_network_monitor_dismiss, null);
		alertBuilder.show();
	}

	private int findPid()
	{
		// If it has already been determined for this activity simply return the previous result. 
		if(mMyPid < 0)
		{
			String pkg = this.getPackageName();
			// Takes the first running process whose package list holds this app's package,
			// ignoring case; if none matches, -1 is returned and the next call scans again.
			Iterator<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();
			while(list.hasNext())
			{
				ActivityManager.RunningAppProcessInfo p = list.next();
				for(String pkgName : p.pkgList)
				{
					if(pkg.equalsIgnoreCase(pkgName))
					{
						mMyPid = p.pid;
						return mMyPid;
					}
				}
			}
		}
		return mMyPid;
	}

	private String resolveAppName(String pkg, int uid)
	{
		PackageInfo info = null;
		// trim it to everything before ":" so that a process name such as "package:name" is looked up by its package
		if(pkg.contains(":"))
		{
			// A name such as "pkg:worker" becomes "pkg".
			pkg = pkg.substring(0, pkg.indexOf(":"));
		}
		try
		{
			// When the package is not found, info stays null and the uid fallback below decides
			// the result.
			info = packageManager.getPackageInfo(pkg, 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		// Uid 0 skips the fallback and ends in "System"; a positive uid tries each package
		// registered for it.
		if((info == null) && (uid > 0))
		{
			// Fall back to the packages registered for the uid
			String[] pkgList = packageManager.getPackagesForUid(uid);
			if(pkgList != null)
			{
				for(int i = 0; i < pkgList.length; i++)
				{
					if(pkgList[i] != null)
					{
						try
						{
							info = packageManager.getPackageInfo(pkgList[i], 0);
							// Setting i to the length ends the loop at the first package that
							// resolves.
							i = pkgList.length;
						}
						catch(PackageManager.NameNotFoundException e)
						{
							// try the next package for this uid
						}
					}
				}
			}
		}
		if(info != null)
		{
			// The app's display label is returned in preference to its package name.
			return info.applicationInfo.loadLabel(packageManager).toString();
		}
		else
		{
			if(uid == 0)
			{
				return "System";
			}
			else
			{
				// With no package info, the trimmed name passed in is shown as is.
				return pkg;
			}
		}
	}

	/**
	 * Returns true when the address was handled here, either needing no lookup or answered by a
	 * fixed dialog, so the caller stops; false means a GeoIP lookup should run.
	 */
	private boolean checkSpecialAddress(String addr)
	{
		if(addr.equals("0.0.0.0") || addr.length() == 0) // "" is what "::" becomes once stripped
		{
			// unspecified address, nothing to look up
		}
		else if(addr.startsWith("127.") || addr.equals("1")) // "1" is what "::1" becomes once the "::" prefix is stripped
		{
			// localhost here...
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("localhost IP - safe");
			b.setMessage("local connection");
			b.show();
		}
		else if(addr.equals("203.0.113.18"))
		{
			// One fixed address gets its own explanatory dialog instead of a lookup.
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.appinspector_network_monitor_whois_dlg));
			b.setMessage(getString(R.string.appinspector_network_monitor_whois_dlg2));
			b.show();
		}
		else
		{
			return false;
		}
		return true;
	}

	private void dismissProgress()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Handles the <code>onClick</code> fired by an individual row in the list of network connections.
	 * The GeoIp data will be cached for each unique IP query.
	 * @param view The row item that was clicked.
	 */
	public void onItemClickHandler(View view)
	{
		if(view != null)
		{
			ConnectionInfo item = (ConnectionInfo)view.getTag();
			if(item != null)
			{
				String addr = item.remoteAddress;
				// The IPv4 field is checked first; for an IPv6 row it may not be the address that
				// matters, hence the second check after stripping.
				if(checkSpecialAddress(addr))
					return;
				if(item.ipv6)
					addr = item.remoteAddress6.replaceFirst("^::(FFFF:)?", "");
				if(checkSpecialAddress(addr))
					return;
				// The final true makes the progress indeterminate, since the lookup reports no
				// progress.
				progressDialog = ProgressDialog.show(mContext, getString(R.string.appinspector_network_monitor_dlg_querying), getString(R.string.appinspector_network_monitor_dlg_wait),
						true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						try
						{
							// mCancelled is set before stop is called, so even if cancel throws
							// into this catch, the thread will not post its result.
							mLookup.cancel();
						}
						catch(Exception e)
						{

						}
					}
				});
				progressDialog.setCancelable(true);
				// Each tap creates a new thread and overwrites mLookup, so cancelling the dialog
				// reaches only the latest lookup.
				mLookup = new LookupThread(addr);
				mLookup.start();
			}
		}
	}

	private void setupBreadCrumbs()
	{
		CustomLayouts.BreadCrumbs b = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
		b.setNavigationFromResources(R.string.network_monitor_title, R.drawable.ic_menu_back, createFinishListener());
	}

	private void setupButtonBar()
	{
		CustomLayouts.ButtonBar b = (CustomLayouts.ButtonBar) findViewById(R.id.buttonBar);
		// Slots 1 to 3 get no label and no listener; only slot 4 carries the help action.
		b.setButton(1, 0, null);
		b.setButton(2, 0, null);
		b.setButton(3, 0, null);
		b.setButton(4, R.string.help, createEulaListener(this, R.string.privacy_audit_networkmonitor_help_title, R.string.privacy_audit_networkmonitor_help_text));
	}

	private void setupStatusBand()
	{
		CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand) findViewById(R.id.statusBand);
		sb.setStatusFromResource(R.drawable.statusinfo, R.string.network_monitor, R.string.network_monitor_status_description);
	}

	/**
	 * SAX handler for the GeoIP lookup response.
	 * It will parse the XML data, create a {@link GeoResult} object, and it will store each piece
	 * of data into this object.
	 */
	private static class GeoLookupHandler extends DefaultHandler
	{
		/**
		 * Shared by all handler instances; it must be set before GeoResult.toString runs, because
		 * that method reads its strings through it.
		 */
		private static Context appContext = null;
		private final GeoResult result;
		/**
		 * Each flag is true while its element is open; characters stores text into the field of
		 * the first flag that is set.
		 */
		private boolean inIp = false;
		private boolean inCountryCode = false;
		private boolean inRegion = false;
		private boolean inIsp = false;
		private boolean inOrg = false;
		private boolean inLatitude = false;
		private boolean inLongitude = false;

		public GeoLookupHandler()
		{
			result = new GeoResult();
		}

		public GeoResult getResult()
		{
			result.resolveDnsName();
			return result;
		}

		public static void setContext(Context context)
		{
			GeoLookupHandler.appContext = context;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		{
			// Element names are matched exactly and case-sensitively against localName.
			if(localName.equals("ip"))
			{
				inIp = true;
			}
			else if(localName.equals("countrycode"))
			{
				inCountryCode = true;

			}
			else if(localName.equals("region"))
			{
				inRegion = true;
			}
			else if(localName.equals("isp"))
			{
				inIsp = true;
			}
			else if(localName.equals("org"))
			{
				inOrg = true;
			}
			else if(localName.equals("latitude"))
			{
				inLatitude = true;
			}
			else if(localName.equals("longitude"))
			{
				inLongitude = true;
			}
		}

		public void endElement(String namespaceURI, String localName, String qName)
		{
			if(localName.equals("ip"))
			{
				inIp = false;
			}
			else if(localName.equals("countrycode"))
			{
				inCountryCode = false;
			}
			else if(localName.equals("region"))
			{
				inRegion = false;
			}
			else if(localName.equals("isp"))
			{
				inIsp = false;
			}
			else if(localName.equals("org"))
			{
				inOrg = false;
			}
			else if(localName.equals("latitude"))
			{
				inLatitude = false;
			}
			else if(localName.equals("longitude"))
			{
				inLongitude = false;
			}
		}

		public void characters(char ch[], int start, int len)
		{
			// Text outside the tracked elements is ignored, and a field whose element never
			// appears keeps its "NA" default.
			if(inIp)
				result.ip = new String(ch, start, len);
			else if(inCountryCode)
				result.country = new String(ch, start, len);
			else if(inRegion)
				result.region = new String(ch, start, len);
			else if(inIsp)
				result.isp = new String(ch, start, len);
			else if(inOrg)
				result.org = new String(ch, start, len);
			else if(inLatitude)
				result.latitudeText = new String(ch, start, len);
			else if(inLongitude)
				result.longitudeText = new String(ch, start, len);
		}

		private class GeoResult
		{
			private String ip = "NA";
			private String dnsName = "";
			private String country = "NA";
			private String region = "NA";
			private String isp = "NA";
			private String org = "NA";
			/**
			 * If the response has no coordinates, "NA" stays here and Double.parseDouble throws
			 * NumberFormatException, which run catches and reports as a failed query.
			 */
			private String latitudeText = "NA";
			private String longitudeText = "NA";

			public String toString()
			{
				StringBuilder builder = new StringBuilder();
				builder.append("IP: " + ip);
				// The DNS line is added only when reverse lookup gave a name that differs from the
				// IP; a host with no reverse entry returns its own address and is left out.
				if((dnsName.length() > 0) && (!dnsName.equalsIgnoreCase(ip)))
					builder.append("\nDNS: " + dnsName);
				builder.append("\n" + GeoLookupHandler.appContext.getString(R.string.appinspector_network_monitor_dlg_country) + country);
				builder.append("\n" + GeoLookupHandler.appContext.getString(R.string.appinspector_network_monitor_dlg_region) + region);
				builder.append("\nISP: " + isp);
				builder.append("\n" + GeoLookupHandler.appContext.getString(R.string.appinspector_network_monitor_dlg_org) + org);
				builder.append("\n" + GeoLookupHandler.appContext.getString(R.string.appinspector_network_monitor_dlg_latitude) + latitudeText);
				builder.append("\n" + GeoLookupHandler.appContext.getString(R.string.appinspector_network_monitor_dlg_longitude) + longitudeText);
				return builder.toString();
			}

			public double getLatitude()
			{
				return Double.parseDouble(latitudeText);
			}

			public double getLongitude()
			{
				return Double.parseDouble(longitudeText);
			}

			private void resolveDnsName()
			{
				if(dnsName.length() < 1)
				{
					try
					{
						// getHostName does a reverse DNS query; this runs on the lookup thread
						// through getResult, and any failure leaves the name empty, which hides
						// the DNS line.
						dnsName = InetAddress.getByName(ip).getHostName();
					}
					catch(Exception e)
					{
						dnsName = "";
					}
				}
			}
		}
	}

	/**
	 * A background {@link Thread} that handles the connection to the GeoIP service.
	 * Generates a new query to the service, and parses the resulting XML document,
	 * and requests a new update using our Handler.
	 */
	private class LookupThread extends Thread
	{
		private String mIP = "";
		private Boolean mCancelled = false;

		public LookupThread(String ip)
		{
			mIP = ip;
		}

		public void cancel()
		{
			mCancelled = true;
			stop(); // Not meant to be used anymore!
		}

		@SuppressWarnings("deprecation")
		public void run()
		{
			// On a cache hit the fields are set and the message is sent while the lock is held,
			// and the thread returns without any network access.
			synchronized(mResultCacheLock)
			{
				if(mInfoCache.get(mIP) != null)
				{
					// already in cache
					if(!mCancelled)
					{
						CachedResult info = mInfoCache.get(mIP);
						mText = info.text;
						longitude = info.longitude;
						latitude = info.latitude;
						mUiHandler.sendEmptyMessage(0);
					}
					return;
				}
			}
			try
			{
				// The lookup service's base URL is a setting, so a run can point it at a stand-in.
				URL url = new URL(AppPreferences.getString(getApplicationContext(), "PREF_WHOIS_URL", "http://xml.utrace.de/?query=") + mIP);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// The handler matches on localName, which only a namespace-aware parser fills in
				// (Android's is by default, a JVM's is not).
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try
				{
					// the response is untrusted, don't resolve external entities
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(SAXException ignored)
				{
					// parser does not support these features
				}
				GeoLookupHandler lookupHandler = new GeoLookupHandler();
				// Set before parsing, because the result's toString relies on this context.
				GeoLookupHandler.setContext(getApplicationContext());
				xr.setContentHandler(lookupHandler);
				InputStream is = url.openStream();
				xr.parse(new InputSource(is));
				is.close();
				// getResult performs the reverse DNS lookup before returning.
				GeoLookupHandler.GeoResult result = lookupHandler.getResult();
				// store the dialog text
				mText = result.toString();
				// store the location data for google map pinpoint
				longitude = result.getLongitude();
				// The result is cached only after both coordinates parse, so any exception above
				// leaves the cache untouched.
				latitude = result.getLatitude();
				CachedResult cr = new CachedResult();
				cr.text = mText;
				cr.longitude = longitude;
				cr.latitude = latitude;
				synchronized(mResultCacheLock)
				{
					mInfoCache.put(mIP, cr);
				}
			}
			catch(Exception e)
			{
				// The failure text with 0,0 makes the dialog show no pinpoint button.
				mText = getString(R.string.appinspector_network_monitor_query_failed);
				longitude = 0;
				latitude = 0;
			}
			// A cancelled lookup still runs its network work and caches its result, but posts
			// nothing.
			if(!mCancelled)
				mUiHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Holds the text and the two coordinates that a cache hit copies back into the activity
	 * fields.
	 */
	private class CachedResult
	{
		String text;
		double longitude;
		double latitude;
	}

	private class ConnectionRowView extends LinearLayout
	{
		private LinearLayout table;
		private TextView protocolView;
		private TextView localView;
		private TextView remoteView;
		private TextView statusView;
		private TextView appView;

		public ConnectionRowView(Context context)
		{
			super(context);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The item layout is inflated straight into this row view, so the lookups below find
			// its children.
			inflater.inflate(R.layout.privacy_audit_netlist_item, this);

			table = (LinearLayout) findViewById(R.id.netTable);
			protocolView = (TextView) findViewById(R.id.protocolField);
			localView = (TextView) findViewById(R.id.ipFieldLocal);
			remoteView = (TextView) findViewById(R.id.ipFieldRemote);
			statusView = (TextView) findViewById(R.id.statusField);
			appView = (TextView) findViewById(R.id.appField);
		}

		public void bind(ConnectionInfo connInfo)
		{
			// The tag is placed on the inner table, the view onItemClickHandler reads the
			// connection from.
			table.setTag(connInfo);

			try
			{
				String local = ((connInfo.ipv6 ? connInfo.localAddress6 : connInfo.localAddress) + ":" + connInfo.localPort);
				String remote = ((connInfo.ipv6 ? connInfo.remoteAddress6 : connInfo.remoteAddress) + ":" + (connInfo.remotePort == 0 ? "*" : connInfo.remotePort));
				protocolView.setText((connInfo.protocol));
				localView.setText((local));
				remoteView.setText((remote));
				statusView.setText((NetworkConnections.formatStatus(connInfo.state)));
				// The name passed has no ":", so it is looked up as given; when no package of that
				// name is installed, the label comes from the uid's packages, or "System" for uid
				// 0.
				appView.setText(resolveAppName("abracadabra", connInfo.uid));
			}
			catch(Exception e)
			{
			}
		}
	}

	public class UpdateHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A screen that was left has no window to show the answer in.
			if(!isFinishing())
				showWhoisDialog();
			// The dismiss also runs when the screen is finishing, so the progress dialog is closed
			// either way.
			dismissProgress();
		}
	}
}
