package com.obdator.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obdator.engine.browser.BrowserWatcher;
import com.obdator.engine.urlcheck.UrlChecker;

/**
 * The Class SettingsWatcher.
 * 
 */
class SettingsWatcher
{
	/** The resolver. */
	private final ContentResolver resolver;
	
	/** The protection monitor. */
	private BrowserWatcher protectionMonitor;
	
	/** The non market observer. */
	private ContentObserver nonMarketObserver;
	
	/** The adb observer. */
	private ContentObserver adbObserver;
	
	/** The pref listener. */
	private PrefChangeListener prefListener;

	/**
	 * Instantiates a new settings watcher.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param handler
	 *            the handler
	 * @param enableWebShield
	 *            the enable web shield
	 */
	public SettingsWatcher(Context ctx, Handler handler, boolean enableWebShield)
	{
		// The same resolver registers and unregisters both observers, so it is kept for release().
		resolver = ctx.getContentResolver();
		// Without web shield the monitor stays null, and refreshState() and release() skip it.
		protectionMonitor = enableWebShield ? new BrowserWatcher(ctx, handler, new UrlChecker(false)) : null;

		nonMarketObserver = null;
		adbObserver = null;

		// Kept in a field because SharedPreferences holds its listeners only weakly; without this
		// reference the listener could be collected and stop receiving changes.
		prefListener = new PrefChangeListener(ctx, this).register();

		// An observer is made and registered only when the settings URI is non-null, so release()
		// checks each field before unregistering.
		Uri setting = android.provider.Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS);
		if (setting != null)
		{
			nonMarketObserver = new SettingObserver(ctx, handler);
			resolver.registerContentObserver(setting, false, nonMarketObserver);
		}

		setting = android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.ADB_ENABLED);
		if (setting != null)
		{
			// One observer serves both settings, so its baselines stay current for each.
			adbObserver = nonMarketObserver != null ? nonMarketObserver : new SettingObserver(ctx, handler);
			resolver.registerContentObserver(setting, false, adbObserver);
		}

		// Applies the saved preference once at start, since the listener fires only on later
		// changes.
		refreshState(ctx);
	}

	/**
	 * Release.
	 */
	public void release()
	{
		// Each part is nulled after teardown, so a second call to release() does nothing.
		if (prefListener != null)
		{
			prefListener.unregister();
			prefListener = null;
		}

		if (nonMarketObserver != null)
		{
			resolver.unregisterContentObserver(nonMarketObserver);
			nonMarketObserver = null;

		}
		if (adbObserver != null)
		{
			resolver.unregisterContentObserver(adbObserver);
			adbObserver = null;
		}

		if (protectionMonitor != null)
		{
			protectionMonitor.stop();
			protectionMonitor = null;
		}
	}

	/**
	 * Refresh state.
	 * 
	 * @param ctx
	 *            the ctx
	 */
	protected void refreshState(Context ctx)
	{
		// The saved preference decides whether the monitor runs. With no monitor this does
		// nothing.
		if (protectionMonitor != null)
		{
			if (ActiveProtectionIntentService.isSecureBrowsingEnabled(ctx))
			{
				protectionMonitor.start();
			}
			else
			{
				protectionMonitor.stop();
			}
		}
	}

	/**
	 * Listens for shared preference changes that affect protection and refreshes the owner's state.
	 * 
	 */
	private static final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/** The context. */
		private final Context context;
		
		/** The owner. */
		private final SettingsWatcher owner;

		/**
		 * Instantiates a new pref change listener.
		 * 
		 * @param ctx
		 *            the ctx
		 * @param sw
		 *            the sw
		 */
		public PrefChangeListener(Context ctx, SettingsWatcher sw)
		{
			context = ctx;
			owner = sw;
		}

		/**
		 * Register.
		 * 
		 * @return the pref change listener
		 */
		public PrefChangeListener register()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Returns this so the constructor can create and register the listener in one
			// expression.
			prefs.registerOnSharedPreferenceChangeListener(this);
			return this;
		}

		/**
		 * Unregister.
		 */
		public void unregister()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Must be the same instance that was registered, or the listener stays attached.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content
		 * .SharedPreferences, java.lang.String)
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key)
		{
			// Keys match ignoring case. Only these five keys trigger a refresh, and all other
			// preference changes are ignored.
			if ((key.compareToIgnoreCase("PREF_ACTIVE_PROTECTION_MASTER_SWITCH") == 0)
					|| (key.compareToIgnoreCase("PREF_SHIELDS_FILE_SYSTEM") == 0)
					|| (key.compareToIgnoreCase("PREF_SHIELDS_EXECUTION") == 0)
					|| (key.compareToIgnoreCase("PREF_SHIELDS_SECURE_BROWSING") == 0)
					|| (key.compareToIgnoreCase("ild") == 0))
			{
				// The scheduler and monitor service are refreshed before this watcher's own
				// browser state.
				ProtectionService.refreshScheduler(context);
				ProtectionService.startMonitorIfNeeded(context);
				owner.refreshState(context);
			}
		}
	}

	/**
	 * The Class SettingObserver.
	 */
	private static final class SettingObserver extends ContentObserver
	{
		/** The context. */
		private final Context context;
		
		/** The resolver. */
		private final ContentResolver resolver;
		
		/** The adb enabled. */
		private boolean adbEnabled;
		
		/** The non market enabled. */
		private boolean nonMarketEnabled;

		/**
		 * Instantiates a new setting observer.
		 * 
		 * @param ctx
		 *            the ctx
		 * @param handler
		 *            the handler
		 */
		public SettingObserver(Context ctx, Handler handler)
		{
			// Change callbacks are delivered on this handler's thread.
			super(handler);
			context = ctx;
			adbEnabled = false;
			nonMarketEnabled = false;
			resolver = context.getContentResolver();
			// Takes a baseline of both settings. A missing unknown-sources setting reads as off,
			// and if the debugging read throws its baseline stays false.
			nonMarketEnabled = android.provider.Settings.Secure.getInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;
			try
			{
				adbEnabled = android.provider.Settings.Secure.getInt(resolver, android.provider.Settings.Secure.ADB_ENABLED) != 0;
			}
			catch (Settings.SettingNotFoundException e)
			{
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.ContentObserver#deliverSelfNotifications()
		 */
		@Override
		public boolean deliverSelfNotifications()
		{
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(final boolean selfChange)
		{
			super.onChange(selfChange);
			// A missing unknown-sources setting reads as off. A missing debugging setting throws
			// before any compare, so nothing is reported for that change.
			boolean enabled = false;
			try
			{
				enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;
				final boolean isAdbEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED) != 0;

				// Only real transitions are reported. The baseline is updated even when the audit
				// is off, so turning the audit on later reports no past change.
				if (nonMarketEnabled != enabled)
				{
					nonMarketEnabled = enabled;
					if (ActiveProtectionIntentService.isUnknownSourcesAuditEnabled(context))
					{
						Log2.logDebug("Received unk src setting change");
						// Passes the inverse of the new setting value.
						MonitorIntents.sendUnknownSourceDetection(context, !enabled);						
					}
				}
				if (adbEnabled != isAdbEnabled)
				{
					adbEnabled = isAdbEnabled;
					if (ActiveProtectionIntentService.isUsbDebugAuditEnabled(context))
					{
						Log2.logDebug("Received usb dbg setting change");
						MonitorIntents.sendUsbDebugDetection(context, !isAdbEnabled);					
					}
				}
			}
			catch (Settings.SettingNotFoundException e)
			{
			}
		}
	}
}
