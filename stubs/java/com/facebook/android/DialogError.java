package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's DialogError (closed SDK): the sign-in dialog's page could
 * not be loaded (no connection, a failed request).
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
