package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.install.InstallationManager;
import com.bridetro.talkingsmeshariki.install.InstallationManager.InstallationState;

/**
 * Class to construct appropriate download dialogs with set listeners and default
 * params
 */
public class InstallationProgressFactory {
	// abstraction layer to communicate between created dialog and super
	public interface InstallationProgressListener {
		/**
		 * Called when download finished successfully.
		 */
		public void onSuccess();

		/**
		 * Called when user clicked the cancel button or when the installation
		 * finished without success.
		 */
		public void onAbort();

		/**
		 * Called when some error(s) occured and download can not continue.
		 */
		public void onError();

		/**
		 * Called when the progress dialog is canceled or lost focus. This happens when user clicks
		 * home button while download is in progress or when another dialog appears.
		 */
		public void onCancel();
	}

	/**
	 * Each way out clears the installation manager's listener before calling the caller's
	 * listener, so the progress dialog gets no updates after that. Cancel, focus loss and abort
	 * can each fire on their own, so the caller may get more than one callback.
	 */
	public static Dialog getDialog(final Context context, final InstallationProgressListener listener) {
		final InstallationManager installationManager = InstallationManager.getInstance(context);
		final CustomProgressDialog mProgressDialog = new CustomProgressDialog(context);
		mProgressDialog.setCancelable(false);
		final  String STRING_DOWNLOADING = context.getString(R.string.installation_progress_downloading);
		final  String STRING_UNPACKING = context.getString(R.string.installation_progress_unpacking);
		final  String STRING_CANCEL = context.getString(R.string.installation_progress_cancel);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The first message matches the current state, so a dialog reopened during unpacking does
		// not say downloading.
		mProgressDialog.setMessage(installationManager.getInstallationState() == 
				InstallationState.UNPACKING ? STRING_UNPACKING : STRING_DOWNLOADING);
		mProgressDialog.setProgress(0);
		// Progress values are percentages from 0 to 100.
		mProgressDialog.setMax(100);
		mProgressDialog.setButton(Dialog.BUTTON_NEUTRAL, STRING_CANCEL,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installationManager.setInstallationProgressListener(null);
				listener.onAbort();				
			}
		});
		
		installationManager.setInstallationProgressListener(new InstallationManager.InstallationProgressListener() {			
			@Override
			public void onProgress(InstallationState state, int progress) {
				mProgressDialog.setMessage(state == 
						InstallationState.UNPACKING ? STRING_UNPACKING : STRING_DOWNLOADING);
				mProgressDialog.setProgress(progress);
			}
			
			@Override
			public void onFinish(boolean success) {
				installationManager.setInstallationProgressListener(null);
				if (success) {
					listener.onSuccess();
				} else {
					listener.onAbort();
				}
			}

			@Override
			public void onError() {	
				installationManager.setInstallationProgressListener(null);
				listener.onError();				
			}
		});
		
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				installationManager.setInstallationProgressListener(null);
				listener.onCancel();
			}			
		});
		// subscribe to window focus listener to find out that current dialog lost focus
		mProgressDialog.setOnWindowFocusChangeListener(
				new CustomProgressDialog.OnWindowFocusChangeListener() {
			@Override
			public void onWindowFocusChange(boolean hasFocus) {
				// Losing focus, for example when another dialog appears or Home is pressed, counts
				// as a cancel. CustomProgressDialog forwards only focus-loss events.
				if (!hasFocus) {
					installationManager.setInstallationProgressListener(null);
					listener.onCancel();
				}
			}
		});
		
		return mProgressDialog;
	}
}
