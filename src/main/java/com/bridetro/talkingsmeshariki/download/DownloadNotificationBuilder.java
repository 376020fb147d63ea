/*
 * Wraps a single Notification whose custom RemoteViews layout shows a message, a percentage, a
 * progress bar and a cancel button. The constructor marks it ongoing and not clearable, so swiping
 * it or clearing all leaves it in place. Setters return the builder for chaining, and build()
 * hands back that same instance.
 */
package com.bridetro.talkingsmeshariki.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.bridetro.talkingsmeshariki.R;

class DownloadNotificationBuilder {

	/**
	 * Progress is shown as a share of this maximum, so callers pass a percentage from 0 to 100.
	 */
	private static final int MAX_PROGRESS = 100;
	
	private Notification mNotification = new Notification();

	public DownloadNotificationBuilder(Context context, long when) {
		mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// Releases older than Gingerbread get a separate layout resource; both layouts must define
		// cancel_notification, percents, notificationProgress and notificationMessage.
		mNotification.contentView = new RemoteViews(context.getPackageName(),
								android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? R.layout.progress_notification_with_cancel_old :
									R.layout.progress_notification_with_cancel);
		mNotification.when = when;
		mNotification.icon = R.drawable.notification_icon;
	}
	
	public DownloadNotificationBuilder setContentIntent(PendingIntent intent) {
		mNotification.contentIntent = intent;
		return this;
	}
	
	public DownloadNotificationBuilder setCancelIntent(PendingIntent intent) {
		mNotification.contentView.setOnClickPendingIntent(R.id.cancel_notification, intent);
		return this;
	}
	
	/**
	 * For progress 42 the label reads "42%" and the bar sits at 42 of 100; the maximum is set on
	 * every call together with the value.
	 */
	public DownloadNotificationBuilder setProgress(int progress) {
		mNotification.contentView.setTextViewText(R.id.percents, String.format("%d%%", progress));
		mNotification.contentView.setInt(R.id.notificationProgress, "setMax", MAX_PROGRESS);
		mNotification.contentView.setInt(R.id.notificationProgress, "setProgress", progress);
		return this;
	}
	
	public DownloadNotificationBuilder setMessage(String message) {
		mNotification.contentView.setTextViewText(R.id.notificationMessage, message);
		return this;
	}
	
	/**
	 * No copy is made, so calling a setter after build() changes the notification that was already
	 * returned.
	 */
	public Notification build() {
		return mNotification;
	}
	
}
