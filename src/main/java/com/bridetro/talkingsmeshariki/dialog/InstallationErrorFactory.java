/*
 * Builds a fresh full-screen translucent popup on every call. Its OK button dismisses it before
 * asking the InstallationManager singleton to begin, and a Back press or any other cancel reaches
 * the caller's listener.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.install.InstallationManager;

/**
 * The installation error popup: OK starts the installation again, Back cancels it through the
 * listener.
 */
public class InstallationErrorFactory {

	/**
	 * Only gives OnCancelListener a named type and adds no methods, so setOnCancelListener accepts
	 * it directly.
	 */
	public interface InstallationErrorListener extends DialogInterface.OnCancelListener {
	}

	public static Dialog getDialog(final Context context, InstallationErrorListener listener) {
		final Dialog dialog = new CustomDialog(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.small_popup_alert);
		TextView message = (TextView) dialog.findViewById(R.id.message);
		message.setText(R.string.installation_error_message);
		Button okButton = (Button) dialog.findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				InstallationManager manager = InstallationManager.getInstance(context);
				// The flag passed on is whatever hasToInstall reports at click time, read from the
				// same singleton.
				manager.startInstallation(manager.hasToInstall());
			}
		});
		dialog.setCancelable(true);
		dialog.setOnCancelListener(listener);
		return dialog;
	}
}
