/*
 * Shows a title-less popup with one message and an OK button that closes it. The setters store the
 * text resource id and an optional integer in the fragment's arguments bundle, and onCreateView
 * reads them back to build the message. When the integer is non-zero it is formatted into the
 * string.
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

public class AlertDialogFragment extends DialogFragment implements OnClickListener {
	public static final String TAG = "AlertDialogFragment";

	private static final String KEY_TEXT_RES_ID = "text_res_id";

	private static final String KEY_EXTRA_VALUE = "extra_value";

	public AlertDialogFragment() {
		setStyle(STYLE_NO_TITLE, 0);
		// An empty bundle is set up front so both setters can write into getArguments() directly.
		setArguments(new Bundle());
	}

	/** Kept in the arguments, as the extra value is, so the framework's re-creation shows them too. */
	public void setTextResId(int resId) {
		getArguments().putInt(KEY_TEXT_RES_ID, resId);
	}

	public void setExtraValue(int extraValue) {
		getArguments().putInt(KEY_EXTRA_VALUE, extraValue);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
		View rootView = mLayoutInflater.inflate(R.layout.small_popup_alert, container, false);

		TextView confirmationText = (TextView) rootView.findViewById(R.id.message);
		// Bundle.getInt returns 0 for a missing key, so an unset extra and an extra of 0 both show
		// the plain resource text. An extra of 5 with a format string containing %d shows that
		// string with 5 in place of %d.
		if (getArguments().getInt(KEY_EXTRA_VALUE) == 0) {
			confirmationText.setText(getArguments().getInt(KEY_TEXT_RES_ID));
		} else {
			String formatStr = getString(getArguments().getInt(KEY_TEXT_RES_ID));
			confirmationText.setText(String.format(formatStr, getArguments().getInt(KEY_EXTRA_VALUE)));
		}

		Button button = (Button) rootView.findViewById(R.id.ok);

		button.setOnClickListener(this);

		// A transparent window background lets only the inflated layout show, without the default
		// dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Closes the dialog only; nothing is reported back to the caller.
		dismiss();
	}


}
