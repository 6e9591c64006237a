package com.obdator.engine;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.obdator.engine.common.EngineLifecycle;
import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.common.EngineReceiver;
import com.obdator.engine.common.LicenseManagerBase;

/**
 * Hosts the shields while it runs: the settings watcher (with the web shield when licensed), the
 * file system watcher and foreground monitor, and the package, media and screen broadcasts that
 * start shield scans and monitor events. Runs in the foreground when given a notification.
 */
public class ActiveProtectionService extends Service {
	private static volatile boolean running = false;
	private SettingsWatcher settingsWatcher;

	private final EngineLifecycle.EngineLifecycleListener engineListener = new EngineLifecycle.EngineLifecycleListener() {
		@Override
		public void onEngineUpdate(Context context) {
			ProtectionService.refreshScheduler(context);
			ProtectionService.startMonitorIfNeeded(context);
		}

		@Override
		public void onEvent(Context context, EngineReceiver.ReceiverEvent event, Intent intent) {
			String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
			boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			switch (event) {
			case PACKAGE_ADDED:
				// an update also sends PACKAGE_REPLACED, which scans it
				if (!replacing) {
					MonitorIntents.sendPackageAdded(context, packageName);
					if (ActiveProtectionIntentService.isInstallShieldEnabled(context))
						ScanTriggers.startPackageScan(context, packageName);
				}
				break;
			case PACKAGE_REPLACED:
				MonitorIntents.sendPackageReplaced(context, packageName);
				if (ActiveProtectionIntentService.isInstallShieldEnabled(context))
					ScanTriggers.startPackageScan(context, packageName);
				break;
			case PACKAGE_REMOVED:
				if (!replacing)
					MonitorIntents.sendPackageUninstalled(context, packageName);
				break;
			case MEDIA_MOUNTED:
				if (ActiveProtectionIntentService.isFileSystemShieldEnabled(context) && intent.getData() != null)
					ScanTriggers.startFileSystemScan(context, intent.getData().getPath());
				break;
			case SCREEN_OFF:
				ProtectionService.pauseMonitor(context);
				break;
			case SCREEN_ON:
				ProtectionService.resumeMonitor(context);
				break;
			case UNCLASSIFIED:
				MonitorIntents.sendUnclassified(context, intent);
				break;
			default:
				break;
			}
		}
	};

	public static boolean isRunning() {
		return running;
	}

	/**
	 * A non-null handlerClass becomes the receiver of monitor events ("hcEHClassName"). Without a
	 * notification the service runs in the background.
	 */
	public static void startProtectionService(Context context, Class<?> handlerClass, Notification notification, int notificationId) {
		if (handlerClass != null) {
			EnginePrefs.putString2(context, "hcEHClassName", handlerClass.getName());
		}
		Intent intent = new Intent(context, ActiveProtectionService.class);
		intent.putExtra("notification", notification);
		intent.putExtra("notificationId", notificationId);
		context.startService(intent);
	}

	/**
	 * Called through EngineReceiver after boot: restarts protection with the saved notification
	 * when the license keeps it persistent.
	 */
	public static void postBootAction(Context context) {
		ProtectionService.isProtectionRunning(context, true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		settingsWatcher = new SettingsWatcher(this, new Handler(), LicenseManagerBase.isOptionEnabled(this, EngineOption.OPTION_SECUREWEB));
		ProtectionService.refreshScheduler(this);
		ProtectionService.startMonitorIfNeeded(this);
		EngineLifecycle.start(this, engineListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = intent != null ? (Notification) intent.getParcelableExtra("notification") : null;
		if (notification != null) {
			startForeground(intent.getIntExtra("notificationId", 0), notification);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		EngineLifecycle.stop(this);
		settingsWatcher.release();
		ProtectionService.stopScheduler();
		ProtectionService.stopMonitor();
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
