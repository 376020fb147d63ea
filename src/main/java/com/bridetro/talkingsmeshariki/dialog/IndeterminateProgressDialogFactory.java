/*
 * Builds a full-screen translucent CustomDialog that shows a progress layout with the given
 * message text.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

public class IndeterminateProgressDialogFactory {
	public static Dialog getDialog(Context context, String message, boolean cancelable) {
		Dialog progressDialog = new CustomDialog(context, 
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		progressDialog.setContentView(R.layout.dialog_indeterminate_progress);
		
		TextView messageView = (TextView) progressDialog.findViewById(R.id.message);
		messageView.setText(message);
		// The close button is made INVISIBLE rather than GONE, so it keeps its space; the back-key
		// cancel is turned off below as well.
		if (!cancelable) {
			ImageButton closeButton = (ImageButton)progressDialog.findViewById(R.id.close_button);
			closeButton.setVisibility(View.INVISIBLE);
		}
		
		progressDialog.setCancelable(cancelable);
		return progressDialog;
	}

}
