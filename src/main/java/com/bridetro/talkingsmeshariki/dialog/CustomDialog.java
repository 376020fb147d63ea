/*
 * Plain Dialog that consumes SEARCH key presses and forwards every window focus change to an
 * optional listener before the usual Dialog handling runs.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Overrides {@link Dialog} to swallow the {@link KeyEvent} SEARCH key and to
 * report window focus changes to a listener.
 */
public class CustomDialog extends Dialog {
	public static interface OnWindowFocusChangeListener {
		public void onWindowFocusChange(boolean hasWindowFocus);
	}

	/**
	 * One listener at a time: setting a new one replaces the old, and null stops the callbacks.
	 */
	private OnWindowFocusChangeListener mWindowFocusChangeListener;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {		
		if (mWindowFocusChangeListener != null) {
			mWindowFocusChangeListener.onWindowFocusChange(hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void setOnWindowFocusChangeListener(OnWindowFocusChangeListener l) {
		mWindowFocusChangeListener = l;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks SEARCH as handled, so it never reaches the default handling; every
		// other key goes to Dialog as usual.
		return keyCode == KeyEvent.KEYCODE_SEARCH ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_SEARCH ? true : super.onKeyUp(keyCode, event);
	}
}
