/*
 * Shows a title-less popup with a message and OK and Cancel buttons whose click handlers come from
 * the caller. The message resource id lives in the arguments bundle, while the two listeners are
 * plain fields read when the view is built. Both listeners must therefore be set before
 * onCreateView runs.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

public class ConfirmationDialogFragment extends DialogFragment {
	public static final String TAG = "ConfirmationDialogFragment";

	private static final String KEY_TEXT_RES_ID = "text_res_id";

	/**
	 * Held only in this instance and not in the arguments, so a fragment re-created by the
	 * framework has no listener for either button.
	 */
	private OnClickListener okListener;

	private OnClickListener cancelListener;

	public ConfirmationDialogFragment() {
		setStyle(STYLE_NO_TITLE, 0);
		setArguments(new Bundle());
	}

	/** Kept in the arguments, so the framework's re-creation of this dialog shows it too. */
	public void setTextResId(int resId) {
		getArguments().putInt(KEY_TEXT_RES_ID, resId);
	}

	public void setOkListener(OnClickListener okListener) {
		this.okListener = okListener;
	}

	public void setCancelListener(OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
		View rootView = mLayoutInflater.inflate(R.layout.small_popup_confirmation, container, false);

		TextView confirmationText = (TextView) rootView.findViewById(R.id.message);
		confirmationText.setText(getArguments().getInt(KEY_TEXT_RES_ID));

		Button button = (Button) rootView.findViewById(R.id.ok);
		// A null listener leaves the button without a click handler, and neither button dismisses
		// the dialog by itself in this class.
		button.setOnClickListener(okListener);

		button = (Button) rootView.findViewById(R.id.cancel);
		button.setOnClickListener(cancelListener);

		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return rootView;
	}
}
