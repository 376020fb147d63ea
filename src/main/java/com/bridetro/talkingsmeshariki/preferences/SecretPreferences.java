/*
 * Wraps a named preferences file so that strings pass through PreferencesHelper.cryptMessage on
 * write and again on read, with the file name as the key. Because that function reverses itself
 * under the same key, getString returns what putString was given.
 */
package com.bridetro.talkingsmeshariki.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private preferences file whose values are stored scrambled with the file name as the key.
 */
public class SecretPreferences {

	private final SharedPreferences mPreferences;
	private final String mName;

	public SecretPreferences(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		mName = name;
	}

	public String getString(String key, String defValue) {
		// A missing key yields defValue as given, without unscrambling it.
		String value = mPreferences.getString(key, null);
		return value == null ? defValue : PreferencesHelper.cryptMessage(mName, value);
	}

	public Editor edit() {
		return new Editor(mPreferences.edit());
	}

	public class Editor {

		private final SharedPreferences.Editor mEditor;

		private Editor(SharedPreferences.Editor editor) {
			mEditor = editor;
		}

		public Editor putString(String key, String value) {
			// A null value stays null, which SharedPreferences.Editor treats as removing the key.
			mEditor.putString(key, value == null ? null : PreferencesHelper.cryptMessage(mName, value));
			return this;
		}

		public Editor clear() {
			mEditor.clear();
			return this;
		}

		public boolean commit() {
			return mEditor.commit();
		}
	}
}
