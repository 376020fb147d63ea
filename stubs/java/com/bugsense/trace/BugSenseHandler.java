package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-reporting SDK's BugSenseHandler (a crash-reporting service, not
 * rebuilt). Only the members the app calls: the session is opened and closed as a log line, and
 * nothing is sent anywhere.
 */
public class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "session closed for " + context.getPackageName());
	}
}
