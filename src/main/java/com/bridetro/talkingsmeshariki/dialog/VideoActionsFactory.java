/*
 * Builds a full-screen video actions dialog and routes each of its buttons to one method of a
 * caller-supplied listener, always passing the dialog itself. The back key does not close the
 * dialog, so the close button's onCancel is how it ends without an action. The VK button is wired
 * only when a VK post is possible and is hidden otherwise.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.video.share.VKShare;

public class VideoActionsFactory {

	/**
	 * Each callback gets the dialog because none of the click handlers here dismisses it; the
	 * listener decides whether and when to close it.
	 */
	public interface VideoActionsListener {
		void onPlay(Dialog dialog);
		void onSaveToGallery(Dialog dialog);
		void onPostToVK(Dialog dialog);
		void onPostToFacebook(Dialog dialog);
		void onPostToYoutube(Dialog dialog);
		void onSendViaEmail(Dialog dialog);
		void onCancel(Dialog dialog);
	}

	/**
	 * The dialog_video layout must contain every id looked up below, or the matching
	 * setOnClickListener call throws a NullPointerException.
	 */
	public static Dialog getDialog(Context context, final VideoActionsListener listener) {
		final Dialog dialog = new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.dialog_video);
		// Back presses and outside touches do not dismiss the dialog, so it stays open until a
		// listener method closes it.
		dialog.setCancelable(false);
		
		View v = dialog.findViewById(R.id.btn_play);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPlay(dialog);
			}
		});
		
		v = dialog.findViewById(R.id.btn_save_to_gallery);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSaveToGallery(dialog);
			}
		});
		
		v = dialog.findViewById(R.id.btn_post_to_facebook);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPostToFacebook(dialog);
			}
		});
		
		v = dialog.findViewById(R.id.btn_post_to_youtube);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPostToYoutube(dialog);
			}
		});
		
		v = dialog.findViewById(R.id.btn_send_via_email);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSendViaEmail(dialog);
			}
		});
		
		// The VK share goes straight to the VK app, so the button shows only when that app is
		// there.
		v = dialog.findViewById(R.id.btn_post_to_vkontacte);
		if (VKShare.couldPostToVK(context.getPackageManager())) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onPostToVK(dialog);
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the hidden button takes no layout space and the other
			// buttons close up.
			v.setVisibility(View.GONE);
		}
		// The cast requires close_button to be an ImageButton in the layout, or a
		// ClassCastException is thrown.
		ImageButton close = (ImageButton) dialog.findViewById(R.id.close_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel(dialog);
			}
		});
		
		return dialog;
	}
}
