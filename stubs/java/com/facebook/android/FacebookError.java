package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError (closed SDK): an error answer of the
 * Facebook servers (here the local stand-in server), such as an OAuth or Graph error.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
