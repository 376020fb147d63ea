/*
 * Builds an ongoing notification that the user cannot clear, with a custom RemoteViews layout
 * holding an icon, a message, a progress bar and a percentage label. getProgressNotification is
 * the entry point: it constructs the notification and fills every view for one progress value.
 */
package com.bridetro.talkingsmeshariki.install;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.bridetro.talkingsmeshariki.R;

class ProgressNotification extends Notification {

	private static final int MAX_PROGRESS = 100;

	@SuppressWarnings("deprecation")
	public ProgressNotification(PendingIntent contentIntent, long when) {
		super();

		this.contentIntent = contentIntent;
		this.when = when;
		icon = R.drawable.notification_icon;
		// Ongoing and no-clear flags keep the entry from being swiped or cleared while work runs.
		flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		// The layout is picked by platform level; both must define the icon, message, percents and
		// notificationProgress ids used below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// The package for the remote views comes from the content intent, so a non-null
			// PendingIntent is required.
			contentView = new RemoteViews(contentIntent.getTargetPackage(),
					R.layout.progress_notification);
		} else {
			contentView = new RemoteViews(contentIntent.getTargetPackage(),
					R.layout.progress_notification_2);
		}
		contentView.setImageViewResource(R.id.icon, icon);
	}

	/**
	 * RemoteViews can only call setters by name, so the max and the value are pushed as separate
	 * setInt calls on the progress bar.
	 */
	private void setProgress(int progress, int max) {
		contentView.setInt(R.id.notificationProgress, "setMax", max);
		contentView.setInt(R.id.notificationProgress, "setProgress", progress);
	}

	/**
	 * An indeterminate bar hides the percent label, since there is no number to show.
	 */
	private void setIndeterminate(boolean state) {
		contentView.setBoolean(R.id.notificationProgress, "setIndeterminate",
				state);
		contentView.setViewVisibility(R.id.percents, state ? View.INVISIBLE
				: View.VISIBLE);
	}

	private void setText(String text) {
		contentView.setTextViewText(R.id.notificationMessage, text);
	}

	private void setPercentsString(String text) {
		contentView.setTextViewText(R.id.percents, text);
	}

	/**
	 * Progress is out of 100, so progress 42 fills the bar to 42/100, while percentsText is shown
	 * exactly as the caller formatted it.
	 */
	public static final ProgressNotification getProgressNotification(
			PendingIntent pendingIntent, int progress, String text,
			String percentsText, long when) {

		ProgressNotification notification = new ProgressNotification(
				pendingIntent, when);

		notification.setIndeterminate(false);
		notification.setProgress(progress, MAX_PROGRESS);
		notification.setText(text);
		notification.setPercentsString(percentsText);

		return notification;
	}
}
