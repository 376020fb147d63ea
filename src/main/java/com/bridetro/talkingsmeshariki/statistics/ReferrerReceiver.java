package com.bridetro.talkingsmeshariki.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

/**
 * Saves the referrer extra from the received broadcast into preferences.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	
	private static final String EXTRA_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Getting the extras throws NullPointerException if the intent has none; a missing
		// referrer key saves null.
		Bundle extras = intent.getExtras();
		String referrerString = extras.getString(EXTRA_REFERRER);
		
		PreferencesHelper preferences = new PreferencesHelper(context);
		preferences.saveReferrerString(referrerString);
	}

}
