/*
 * Builds a full-screen translucent, non-cancelable CustomDialog for a pushed story message, taking
 * its text from the extras bundle under EXTRA_STORY_MESSAGE. The OK button runs the caller's
 * listener. The close button removes the dialog through the activity's managed dialog id.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.DialogIds;
import com.bridetro.talkingsmeshariki.R;

public class PushStoryFactory {
	public static final String EXTRA_STORY_MESSAGE = "story_message";

	public static Dialog getMagazineStory(final Activity activity, Bundle extras,
			final OnClickListener okListener) {
		CustomDialog storyDialog = new CustomDialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
		View storyDialogView = mLayoutInflater.inflate(R.layout.push_story_popup, null);
		// The back key does not close it; besides whatever the OK listener does, the close button
		// is the way out.
		storyDialog.setCancelable(false);		
		storyDialog.setContentView(storyDialogView);		
		ImageButton closeButton = (ImageButton)storyDialogView.findViewById(R.id.close_button);
		Button okButton = (Button) storyDialogView.findViewById(R.id.ok);
		TextView confirmationText = (TextView) storyDialogView.findViewById(R.id.message);
		// Bundle.getString returns null when the key is absent.
		confirmationText.setText(extras.getString(EXTRA_STORY_MESSAGE));
		okButton.setText(R.string.coin_refill_via_market_confirmation_ok);
		okButton.setOnClickListener(okListener);
		closeButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This closes the dialog only if the activity created it under
				// DialogIds.PUSH_STORY; removeDialog also drops the cached instance, so the next
				// show builds a fresh one.
				activity.removeDialog(DialogIds.PUSH_STORY);				
			}
		});
		return storyDialog;		
	}
}
