/*
 * Title-less popup that shows a spinner layout with a message taken from a string resource id held
 * in the fragment's arguments.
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

public class IndeterminateDialogFragment extends DialogFragment {
	public static final String TAG = "IndeterminateDialogFragment";
	private static final String KEY_MESSAGE_RES_ID = "message_res_id";

	/**
	 * Used by the framework to recreate this fragment; the message is then read from the arguments.
	 */
	public IndeterminateDialogFragment() {
		setStyle(STYLE_NO_TITLE, 0);
	}

	/**
	 * Puts the id in a fresh arguments bundle so it survives re-creation through the no-argument
	 * constructor.
	 */
	public IndeterminateDialogFragment(int messageResId) {
		this();
		Bundle arguments = new Bundle();
		arguments.putInt(KEY_MESSAGE_RES_ID, messageResId);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params from the XML are not applied.
		View rootView = inflater.inflate(R.layout.small_popup_spinner_progress, null);
		TextView progressTitle = (TextView) rootView.findViewById(R.id.progressMessage);
		progressTitle.setText(getArguments().getInt(KEY_MESSAGE_RES_ID));
		// Clears the window's default background so only the inflated layout is drawn.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return rootView;
	}
}
