/*
 * Gets the animation package into the app's external files directory, either by downloading the
 * zip with DownloadTask or, when the zip is bundled in assets, by skipping the download and going
 * straight to UnpackTask. The two listener fields drive the flow: the download listener's finish
 * callback starts unpacking, and the unpack listener's callbacks end it. Each step updates mState,
 * the progress or result notification and an optional InstallationProgressListener. One shared
 * instance from getInstance holds the application context. After completion or ERROR, reset()
 * returns the state to IDLE and clears the result notifications.
 */
package com.bridetro.talkingsmeshariki.install;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.util.ApplicationConstants;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class InstallationManager {

	/**
	 * Separate ids let hideProgress cancel only the progress entry, while a complete or error
	 * notice stays until reset() cancels it.
	 */
	private static final int ERROR_NOTIFICATION_ID = 3;

	private static final int COMPLETE_NOTIFICATION_ID = 2;

	private static final int PROGRESS_NOTIFICATION_ID = 1;

	public enum InstallationState {
		IDLE, DOWNLOADING, UNPACKING, ERROR
	}

	private static final String FILE_NAME = "animations.zip";

	private static final String TAG = InstallationManager.class.getSimpleName();

	private static InstallationManager sInstance;

	private boolean mInstallFromAssets;

	private UnpackTask mUnpackTask;

	/**
	 * Moves IDLE to DOWNLOADING to UNPACKING and back to IDLE, or to ERROR from either task;
	 * callers read it through getInstallationState.
	 */
	private InstallationState mState = InstallationState.IDLE;

	private DownloadTask mDownloadTask;

	private final String mUrlString;

	private NotificationManager mNotificationManager;

	private Context mContext;

	/**
	 * Start time shown by the progress notification, -1 while none is shown; it is kept across
	 * updates so every refresh carries the same timestamp, and hideProgress resets it.
	 */
	private long mWhen = -1;

	/**
	 * Default display size, read once at construction and handed to each DownloadTask.
	 */
	private final int mWidth;

	private final int mHeight;

	private InstallationProgressListener mInstallationListener;

	public interface InstallationProgressListener {

		public void onProgress(InstallationState state, int progress);

		public void onError();

		public void onFinish(boolean isOk);
	}

	/**
	 * Synchronized so that two threads making the first call at the same moment cannot create two
	 * instances.
	 */
	public static synchronized InstallationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InstallationManager(context);
		}
		return sInstance;
	}

	private InstallationManager(Context context) {
		// The application context is kept so the long-lived singleton does not hold on to the
		// activity that first asked for it.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		WindowManager winManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		// The download URL is the format string resource filled with the result of
		// generateDomain().
		String urlFormat = context.getString(R.string.animation_url_string);
		mUrlString = String.format(urlFormat,
				ApplicationConstants.generateDomain());
	}

	/**
	 * When the zip is in assets, calling onDownloadFinish(false) directly reuses the unpack-start
	 * path, so the state goes straight to UNPACKING and never passes through DOWNLOADING.
	 */
	public void startInstallation(boolean resumeIfPackagePresent) {
		mInstallFromAssets = hasAnimationsInAssets();
		Log.v(TAG,
				"startInstallation: resumeIfPackagePresent=%b, mInstallFromAssets=%b",
				resumeIfPackagePresent, mInstallFromAssets);
		if (mInstallFromAssets) {
			mDownloadProgressListener.onDownloadFinish(false);
		} else {
			mDownloadTask = new DownloadTask(mWidth, mHeight,
					resumeIfPackagePresent);
			mDownloadTask.startDownload(
					mUrlString,
					new File(mContext.getExternalFilesDir(null), FILE_NAME)
							.getAbsolutePath(), mDownloadProgressListener);
			mState = InstallationState.DOWNLOADING;
			// Dropping any earlier unpack task means cancelInstallation now cancels only the
			// download.
			mUnpackTask = null;
		}
	}

	/**
	 * Probes for the bundled zip by opening it: a missing asset throws IOException and yields
	 * false, and an opened stream is closed at once.
	 */
	private boolean hasAnimationsInAssets() {
		AssetManager assets = mContext.getAssets();
		InputStream animInputStream = null;
		boolean animPresent = false;
		try {
			animInputStream = assets
					.open("animations" + File.separator + FILE_NAME);
			if (animInputStream != null) {
				animPresent = true;
			}
		} catch (IOException e) {
			Log.w(TAG, "hasAnimationsInAssets: ", e);
			// do nothing
		} finally {
			if (animInputStream != null) {
				try {
					animInputStream.close();
				} catch (IOException e) {
					// do nothing
				}
				;
			}
		}
		return animPresent;
	}

	/**
	 * UnpackTask.cancel(false) does not interrupt the current entry; the unpack loop checks
	 * isCancelled between entries, and onCancelled then reports onUnpackFinish(true).
	 */
	public void cancelInstallation() {
		if (mDownloadTask != null) {
			mDownloadTask.cancel();
		}
		if (mUnpackTask != null) {
			mUnpackTask.cancel(false);
		}
	}

	public void setInstallationProgressListener(
			InstallationProgressListener listener) {
		mInstallationListener = listener;
	}

	public InstallationState getInstallationState() {
		return mState;
	}

	/**
	 * Touches neither the running tasks nor the progress notification; it clears only the state
	 * and the complete and error notices.
	 */
	public void reset() {
		mState = InstallationState.IDLE;
		mNotificationManager.cancel(COMPLETE_NOTIFICATION_ID);
		mNotificationManager.cancel(ERROR_NOTIFICATION_ID);
	}

	/**
	 * True while the package zip is in the external files directory; the unpack listener deletes
	 * it only after a successful unpack.
	 */
	public boolean hasToInstall() {
		return new File(mContext.getExternalFilesDir(null), FILE_NAME).exists();
	}

	private DownloadTask.OnDownloadProgressListener mDownloadProgressListener = new DownloadTask.OnDownloadProgressListener() {

		@Override
		public void onDownloadProgress(int progress) {

			Log.v(TAG, "Downloading " + progress + "%");
			showProgress(progress, InstallationState.DOWNLOADING);

			if (mInstallationListener != null) {
				mInstallationListener.onProgress(InstallationState.DOWNLOADING,
						progress);
			}

		}

		@Override
		public void onDownloadFinish(boolean isCanceled) {
			mDownloadTask = null;
			if (!isCanceled) {
				Log.v(TAG, "Downloading  finished");
				mDownloadTask = null;
				// unzip here
				// check critical file
				File animSetFile = new File(
						mContext.getExternalFilesDir(null),
						mContext.getString(R.string.animation_set_xml_path));
				mUnpackTask = new UnpackTask();
				if (mInstallFromAssets) {
					// In the assets case the zip is streamed straight from assets by its asset
					// path; the external file is passed along but the task reads from assets.
					mUnpackTask.startCopyAndUnpack(
							"animations" + File.separator + FILE_NAME,
							new File(mContext.getExternalFilesDir(null),
									FILE_NAME),
							mContext.getExternalFilesDir(null),
							mUnpackProgressListener, animSetFile,
							mContext.getAssets());
				} else {
					mUnpackTask.startUnpacking(new File(mContext
							.getExternalFilesDir(null), FILE_NAME), mContext
							.getExternalFilesDir(null), mUnpackProgressListener,
							animSetFile);
				}
				mState = InstallationState.UNPACKING;
			} else {
				// TODO - clear all states and update UI somehow..
				Log.v(TAG, "Downloading  cancelled");
				hideProgress();
				mState = InstallationState.IDLE;
			}

		}

		@Override
		public void onDownloadError(int errorCode) {
			Log.w(TAG, "Download error");
			if (mInstallationListener != null) {
				mInstallationListener.onError();
			}
			hideProgress();
			showErrorNotification();
			mUnpackTask = null;
			mDownloadTask = null;
			mState = InstallationState.ERROR;
		}
	};

	private UnpackTask.OnUnpackProgressListener mUnpackProgressListener = new UnpackTask.OnUnpackProgressListener() {

		@Override
		public void onUnpackProgress(int progress) {
			Log.v(TAG, "Unpacking " + progress + "%");
			showProgress(progress, InstallationState.UNPACKING);
			if (mInstallationListener != null) {
				mInstallationListener.onProgress(InstallationState.UNPACKING,
						progress);
			}
		}

		@Override
		public void onUnpackFinish(boolean isCancelled) {
			Log.v(TAG, "Unpacking complete");
			if (!isCancelled) {
				hideProgress();
				showCompleteNotification();
				// remove packed file
				File packedFile = new File(mContext.getExternalFilesDir(null),
						FILE_NAME);
				// Deleting the zip is what makes hasToInstall() turn false after a good unpack.
				packedFile.delete();
				if (mInstallationListener != null) {
					mInstallationListener.onFinish(true);
				}
				Log.v(TAG, "Unpacking complete");
			} else {
				// doesn't remove packed file just cancel all state and hide
				// progress
				hideProgress();
				Log.v(TAG, "Unpacking cancelled");
				if (mInstallationListener != null) {
					mInstallationListener.onFinish(false);
				}
			}
			mUnpackTask = null;
			mState = InstallationState.IDLE;

		}

		@Override
		public void onUnpackError(int errorCode) {
			Log.w(TAG, "Unpack error");
			mUnpackTask = null;
			hideProgress();
			showErrorNotification();
			if (mInstallationListener != null) {
				mInstallationListener.onError();
			}
			mState = InstallationState.ERROR;
		}
	};

	/**
	 * A new ProgressNotification is built on every update and posted under the same id, which
	 * replaces the earlier one; the message text is chosen by whether the state is DOWNLOADING.
	 */
	private void showProgress(int progress, InstallationState state) {
		if (mWhen == -1) {
			mWhen = System.currentTimeMillis();
		}
		ProgressNotification notification = ProgressNotification
				.getProgressNotification(
						getProgressPendingIntent(),
						progress,
						(state == InstallationState.DOWNLOADING) ? mContext
								.getString(R.string.downloading_graphics_adapted_to_your_screen_size)
								: mContext
										.getString(R.string.preparing_to_run_the_app_for_the_first_time_please_wait),
						String.format("%d%%", progress), mWhen);
		mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, notification);
	}

	@SuppressWarnings("deprecation")
	private void showCompleteNotification() {
		Notification notification = new Notification(
				R.drawable.notification_icon,
				mContext.getString(R.string.installation_complete_ticker),
				System.currentTimeMillis());
		notification.setLatestEventInfo(mContext,
				mContext.getString(R.string.installation_complete_title),
				mContext.getString(R.string.installation_complete_text),
				getCompletePendingIntent());
		mNotificationManager.notify(COMPLETE_NOTIFICATION_ID, notification);
	}

	@SuppressWarnings("deprecation")
	private void showErrorNotification() {
		Notification notification = new Notification(
				R.drawable.notification_icon,
				mContext.getString(R.string.installation_error_ticker),
				System.currentTimeMillis());
		notification.setLatestEventInfo(mContext,
				mContext.getString(R.string.installation_error_title),
				mContext.getString(R.string.installation_error_text),
				getCompletePendingIntent());
		mNotificationManager.notify(ERROR_NOTIFICATION_ID, notification);
	}

	/**
	 * Resetting mWhen makes the next progress run take a fresh start time.
	 */
	private void hideProgress() {
		mWhen = -1;
		mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID);
	}

	/**
	 * Both intents open the main activity with request code 0 and equal intents, so they resolve
	 * to the same PendingIntent.
	 */
	private PendingIntent getProgressPendingIntent() {
		Intent intent = new Intent(mContext, TalkingSmesharikiActivity.class);
		return PendingIntent.getActivity(mContext, 0, intent, 0);
	}

	private PendingIntent getCompletePendingIntent() {
		Intent intent = new Intent(mContext, TalkingSmesharikiActivity.class);
		return PendingIntent.getActivity(mContext, 0, intent, 0);
	}

	/**
	 * Checks whether the animations are installed in the external files
	 * directory
	 * 
	 * @return true if the animation set xml file exists
	 */
	public boolean isInstalled() {
		// Because the set XML is renamed into place last, its existence implies that the other
		// entries were written before it.
		File externalFilesDir = mContext.getExternalFilesDir(null);
		File animationSetXmlFile = new File(externalFilesDir,
				mContext.getString(R.string.animation_set_xml_path));
		// if file exists - application installed
		return animationSetXmlFile.exists();
	}
}
