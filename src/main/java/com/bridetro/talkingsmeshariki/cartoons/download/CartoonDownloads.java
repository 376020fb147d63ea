/*
 * Keeps a set of cartoon ids in a private SharedPreferences file, each stored as a key with the
 * value true. put and remove commit at once and return whether the write succeeded. reset wipes
 * the file, but only in a debuggable build.
 */
package com.bridetro.talkingsmeshariki.cartoons.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.ApplicationUtils;

import java.util.Map;
import java.util.Set;

public class CartoonDownloads {
	private final String PREFERENCE_NAME = "cartoon_downloads";
	private final SharedPreferences mPreferences;
	
	public CartoonDownloads(Context context){
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	public boolean containsId(String cartoonId){
		// Ids never stored, or already removed, read as false.
		return mPreferences.getBoolean(cartoonId, false);
	}
	public Set<String> getCartoonIds(){
		Map<String, ?> everything = mPreferences.getAll();
		// Every key in the file is returned, whatever value it holds.
		return everything.keySet();
	}
	public void reset(ApplicationUtils utils) {
		if (utils.isDebuggable()) {
			mPreferences.edit().clear().commit();
		}
	}

	public boolean put(String key){
		return mPreferences.edit().putBoolean(key, true).commit();
	}
	public boolean remove(String key){
		return mPreferences.edit().remove(key).commit();
	}

}
