/*
 * Builds a Notification with Notification.Builder, skipping the title and text when they are null;
 * the icon, ticker, time and content intent are always set.
 */
package com.obdator.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationHelper {

	public static Notification buildNotification(Context context, int iconResId, CharSequence ticker, long when,
			CharSequence contentTitle, CharSequence contentText, PendingIntent pendingIntent) {
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(iconResId).setTicker(ticker)
				.setWhen(when);
		if (contentTitle != null) {
			builder.setContentTitle(contentTitle);
		}
		if (contentText != null) {
			builder.setContentText(contentText);
		}
		// The pending intent is applied as given, even when it is null.
		builder.setContentIntent(pendingIntent);
		return builder.build();
	}

}
