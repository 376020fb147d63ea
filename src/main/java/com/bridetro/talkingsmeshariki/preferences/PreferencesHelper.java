package com.bridetro.talkingsmeshariki.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.ApplicationUtils;

/**
 * Application settings. Every instance reads and writes the same preferences file, so helpers
 * built on different contexts see the same values.
 */
public class PreferencesHelper {

	/**
	 * Also the scrambling key of the secrets. Renaming it loses every setting and leaves stored
	 * secrets unreadable.
	 */
	private static final String PREFERENCE_NAME = "talking_smeshariki_preferences";
	private static final String KEY_COMPATIBILITY_UPDATE_PERFORMED = "compatibility_update_performed";
	private static final String KEY_OLD_USER = "old_user";
	private static final String KEY_START_COUNT = "start_count";
	private static final String KEY_OFFER_UPDATES = "offer_updates";
	private static final String KEY_CURRENT_VOICE = "current_voice";
	private static final String KEY_YT_USERNAME = "yt_username";
	/**
	 * The user name is appended, e.g. "yt_secret_" + "bob", giving one entry per user.
	 */
	private static final String KEY_YT_SECRET = "yt_secret_";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_REFERRERS_SENT = "referrers_sent";

	private final SharedPreferences mPreferences;

	public PreferencesHelper(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Scrambles a message with a key; applying it again with the same key gives the message back.
	 * Each character keeps its block of 32 code points, so ASCII text stays ASCII.
	 */
	public static String cryptMessage(String key, String message) {
		char[] chars = message.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// XOR with the low five bits of the key character, cycling through the key, which must
			// not be empty. Example: 't' (0x74) & 0x1F = 0x14, and 'a' (0x61) ^ 0x14 = 'u' (0x75).
			chars[i] ^= key.charAt(i % key.length()) & 0x1F;
		}
		return new String(chars);
	}

	public SharedPreferences getPrefs() {
		return mPreferences;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		// commit writes before returning. Its success result is dropped.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		setBoolean(key, value);
	}

	public boolean hasValue(String key) {
		return mPreferences.contains(key);
	}

	public boolean isCompatibilityUpdatePerformed() {
		return mPreferences.getBoolean(KEY_COMPATIBILITY_UPDATE_PERFORMED, false);
	}

	public void setCompatibilityUpdatePerformed(boolean performed) {
		setBoolean(KEY_COMPATIBILITY_UPDATE_PERFORMED, performed);
	}

	public void saveOldUserStatus(boolean oldUser) {
		setBoolean(KEY_OLD_USER, oldUser);
	}

	public boolean hasOldUserStatus() {
		return mPreferences.contains(KEY_OLD_USER);
	}

	public void increaseStartCount() {
		mPreferences.edit().putInt(KEY_START_COUNT, mPreferences.getInt(KEY_START_COUNT, 0) + 1).commit();
	}

	/**
	 * Offers are fetched until something stores false under this key.
	 */
	public boolean hasOfferUpdates() {
		// Defaults to true, so a fresh install fetches offers.
		return mPreferences.getBoolean(KEY_OFFER_UPDATES, true);
	}

	public String getCurrentVoice() {
		return mPreferences.getString(KEY_CURRENT_VOICE, null);
	}

	public void setCurrentVoice(String voiceId) {
		mPreferences.edit().putString(KEY_CURRENT_VOICE, voiceId).commit();
	}

	public void saveYTUsername(String username) {
		mPreferences.edit().putString(KEY_YT_USERNAME, username).commit();
	}

	public String getYTUsername() {
		return mPreferences.getString(KEY_YT_USERNAME, null);
	}

	/**
	 * The secret is kept scrambled, one entry per user name.
	 */
	public void saveYTPassword(String username, String secret) {
		// A null secret stores null, which removes the key.
		mPreferences.edit().putString(KEY_YT_SECRET + username,
				secret == null ? null : cryptMessage(PREFERENCE_NAME, secret)).commit();
	}

	public String getYTSecret(String username) {
		String secret = mPreferences.getString(KEY_YT_SECRET + username, null);
		// The same call unscrambles, since XOR twice with the same key restores the text.
		return secret == null ? null : cryptMessage(PREFERENCE_NAME, secret);
	}

	public void saveReferrerString(String referrer) {
		mPreferences.edit().putString(KEY_REFERRER, referrer).commit();
	}

	public void setReferrersSent() {
		setBoolean(KEY_REFERRERS_SENT, true);
	}

	/**
	 * Clears every setting. Works only in debug mode.
	 */
	public void reset(ApplicationUtils utils) {
		if (utils.isDebuggable()) {
			// Wipes every key, including the compatibility flag, the start count and the stored
			// secrets.
			mPreferences.edit().clear().commit();
		}
	}
}
