/*
 * Title-less popup that shows one text resource and wires no buttons. setTextResId stores the
 * resource id in the arguments bundle, and onCreateView reads it back.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

public class MessageDialogFragment extends DialogFragment {
	public static final String TAG = "MessageDialogFragment";

	private static final String KEY_TEXT_RES_ID = "text_res_id";

	public MessageDialogFragment() {
		setStyle(STYLE_NO_TITLE, 0);
		// An empty bundle up front lets setTextResId write into getArguments() directly.
		setArguments(new Bundle());
	}

	/** Kept in the arguments, so the framework's re-creation of this dialog shows it too. */
	public void setTextResId(int resId) {
		getArguments().putInt(KEY_TEXT_RES_ID, resId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
		View rootView = mLayoutInflater.inflate(R.layout.small_popup_message, container, false);

		TextView confirmationText = (TextView) rootView.findViewById(R.id.message);
		// If setTextResId was never called, getInt yields 0 here, so the id must be set before the
		// view is built.
		confirmationText.setText(getArguments().getInt(KEY_TEXT_RES_ID));

		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return rootView;
	}
}
