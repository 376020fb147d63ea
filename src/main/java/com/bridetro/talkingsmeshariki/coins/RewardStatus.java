package com.bridetro.talkingsmeshariki.coins;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.ApplicationUtils;

/**
 * Class that keeps information about available rewards
 */
public class RewardStatus {

	/**
	 * Each key is a method id. A missing key means not started, false means pending, and true
	 * means completed.
	 */
	private static final String PREFERENCE_NAME = "davana_status";
	private SharedPreferences mPreferences;
	
	public RewardStatus(Context context) {
		super();
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public boolean isPending(String refillMethodId) {
		// A plain getBoolean cannot tell pending from never-started, so contains is checked first.
		return mPreferences.contains(refillMethodId) && !mPreferences.getBoolean(refillMethodId, false);
	}
	
	/**
	 * Sets reward as completed.
	 * @param refillMethodId
	 * @return true if set operation succeed
	 */
	public boolean setPendingCompleted(String refillMethodId) {
		return mPreferences.edit().putBoolean(refillMethodId, true).commit();
	}
	
	public boolean isCompleted(String refillMethodId) {
		return mPreferences.getBoolean(refillMethodId, false);
	}
	
	/**
	 * Set reward as pending
	 * @param refillMethodId
	 * @return true if set operation succeed
	 */
	public boolean setAsPending(String refillMethodId) {
		// Overwrites any existing value, so calling this on a completed method sets it back to
		// pending.
		return mPreferences.edit().putBoolean(refillMethodId, false).commit();
	}
	
	/**
	 * Clear preferences (only in debuggable mode)
	 */
	public void clear(ApplicationUtils utils) {
		if (utils.isDebuggable()) {
			mPreferences.edit().clear().commit();
		}
	}
	
}
