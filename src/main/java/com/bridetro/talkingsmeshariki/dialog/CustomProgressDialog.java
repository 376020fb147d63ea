/*
 * ProgressDialog that consumes SEARCH key presses and tells an optional listener when its window
 * loses focus.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Replaces the default {@link ProgressDialog} to process KeyEvents: the SEARCH
 * key is swallowed so it does not affect this dialog.
 */
public class CustomProgressDialog extends ProgressDialog {
	public static interface OnWindowFocusChangeListener {
		public void onWindowFocusChange(boolean hasWindowFocus);
	}

	/**
	 * One listener at a time; null turns the callback off.
	 */
	private OnWindowFocusChangeListener mWindowFocusChangeListener;

	public CustomProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only focus loss is passed on, whereas CustomDialog passes both directions; the base
		// class handling runs either way.
		if (!hasFocus && mWindowFocusChangeListener != null) {
			mWindowFocusChangeListener.onWindowFocusChange(hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void setOnWindowFocusChangeListener(OnWindowFocusChangeListener l) {
		mWindowFocusChangeListener = l;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes SEARCH; all other keys get the normal ProgressDialog handling.
		return keyCode == KeyEvent.KEYCODE_SEARCH ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_SEARCH ? true : super.onKeyUp(keyCode, event);
	}

}
