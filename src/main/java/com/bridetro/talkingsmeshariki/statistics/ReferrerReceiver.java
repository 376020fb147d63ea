/*
 * Broadcast receiver that reads the "referrer" string extra from each incoming intent and passes
 * it to PreferencesHelper.saveReferrerString.
 */
package com.bridetro.talkingsmeshariki.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

public class ReferrerReceiver extends BroadcastReceiver {
	
	private static final String EXTRA_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// An intent without extras, or without the referrer key, saves null.
		String referrerString = intent.getStringExtra(EXTRA_REFERRER);
		
		// A new helper is built for each broadcast from the receiver's context.
		PreferencesHelper preferences = new PreferencesHelper(context);
		preferences.saveReferrerString(referrerString);
	}

}
