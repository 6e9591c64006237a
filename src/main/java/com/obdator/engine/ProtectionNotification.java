package com.obdator.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The notification the protection service shows in the foreground. show() saves it as the
 * persistent notification and puts it on a running service.
 */
public class ProtectionNotification {
	private final int icon;
	private final String title;
	private final String message;
	private final String ticker;
	private final Class<?> target;
	private final Notification notification;
	private int notificationId = 0;

	public ProtectionNotification(Context context, int icon, String title, String message, String ticker, Class<?> target) {
		this.icon = icon;
		this.title = title;
		this.message = message;
		this.ticker = ticker;
		this.target = target;
		PendingIntent pending = PendingIntent.getActivity(context, 0, new Intent(context, target), 0);
		notification = NotificationHelper.buildNotification(context, icon, ticker, System.currentTimeMillis(), title, message, pending);
	}

	public ProtectionNotification setNotificationId(int id) {
		notificationId = id;
		return this;
	}

	public ProtectionNotification show(Context context) {
		ProtectionService.savePersistentNotification(context, notificationId, icon, title, message, ticker, target);
		if (ActiveProtectionService.isRunning()) {
			ActiveProtectionService.startProtectionService(context, null, notification, notificationId);
		}
		return this;
	}

	Notification getNotification() {
		return notification;
	}

	int getNotificationId() {
		return notificationId;
	}
}
