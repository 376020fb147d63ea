package com.bridetro.talkingsmeshariki.utensil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.ApplicationConstants;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the utensil list from parallel resource arrays and keeps the installed and turned-on
 * flags in two preference files keyed by utensil id.
 */
public class UtensilManager {
	private static final String TAG = UtensilManager.class.getSimpleName();
	
	private static final String INSTALLED_PREFERENCE_NAME = "installed_utensils";
	private static final String TURNED_ON_PREFERENCE_NAME = "turned_on_utensils";
	
	private static final String UTENSIL_DOWNLOAD_URL_FORMAT = "http://assets.%s.example/downloads/smeshariki/default/utensils/%s/utensil.xml";
	
	private final Utensil[] mUtensils;
	private final HashMap<String, Utensil> mUtensilMap = new HashMap<String, Utensil>();
	private final SharedPreferences mInstalledUtensilPreferences;
	private final SharedPreferences mTurnedOnUtensilPreferences;
	
	public UtensilManager(Context applicationContext) {
		String[] ids = applicationContext.getResources().getStringArray(R.array.utensil_ids);
		TypedArray titleIds = applicationContext.getResources().obtainTypedArray(R.array.utensil_names);
		TypedArray previewIds = applicationContext.getResources().obtainTypedArray(R.array.utensil_previews);
		String[] screenZoneIds = applicationContext.getResources().getStringArray(R.array.utensil_screen_zone_ids);
		String[] hasAuxAnimations = applicationContext.getResources().getStringArray(R.array.utensil_has_aux_animations);
		String[] tagValues = applicationContext.getResources().getStringArray(R.array.utensil_categories);
		
		mUtensils = new Utensil[ids.length];
		// All resource arrays are indexed by the position in utensil_ids; a shorter array throws
		// ArrayIndexOutOfBoundsException, and a missing title or preview yields -1.
		for (int i = 0; i < ids.length; i++) {
			// An unknown category string aborts construction with IllegalArgumentException.
			final UtensilCategory tag = UtensilCategory.fromString(tagValues[i]);
			mUtensils[i] = new Utensil(ids[i], titleIds.getResourceId(i, -1), previewIds.getResourceId(i, -1),
					String.format(UTENSIL_DOWNLOAD_URL_FORMAT, ApplicationConstants.generateDomain(), ids[i]), screenZoneIds[i],
					Boolean.parseBoolean(hasAuxAnimations[i]),
					tag);
			// A duplicate id keeps both array entries, but the map then returns only the later
			// one.
			mUtensilMap.put(ids[i], mUtensils[i]);
		}
		mInstalledUtensilPreferences = applicationContext.getSharedPreferences(INSTALLED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		mTurnedOnUtensilPreferences = applicationContext.getSharedPreferences(TURNED_ON_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the internal array, so changes by the caller affect this manager.
	 */
	public Utensil[] getUtensils() {
		return mUtensils;
	}

	/**
	 * Method returns true if utensil contents from given {@link Utensil} have been installed. 
	 */
	public boolean isInstalled(Utensil utensil) {
		return mInstalledUtensilPreferences.getBoolean(utensil.getId(), false);
	}
	
	/**
	 * Marks given {@link Utensil} as the one turned on at corresponding position on screen.
	 * Note that only one {@link Utensil} instance can be turned on for specific screen position 
	 */
	public boolean turnOn(Utensil utensil) {
		// Every turned-on utensil sharing the zone is switched off first, including this one, and
		// is then set on again below. A null zone id on the given utensil throws
		// NullPointerException.
		Utensil []turnedOnUtensils = getTurnedOnUtensils();
		for (Utensil turnedOnUtensil : turnedOnUtensils) {
			if (utensil.getScreenZoneId().equalsIgnoreCase(turnedOnUtensil.getScreenZoneId())) {
				Log.v(TAG, "turnOn: turning off %s", turnedOnUtensil.getId());
				turnOff(turnedOnUtensil);
			}
		}
		// Returns false if the commit could not be written.
		return mTurnedOnUtensilPreferences.edit().putBoolean(utensil.getId(), true).commit();
	}
	
	/**
	 * Method removes given {@link Utensil} from turned on utensils. 
	 */
	public boolean turnOff(Utensil utensil) {
		return mTurnedOnUtensilPreferences.edit().putBoolean(utensil.getId(), false).commit();
	}
	
	/**
	 * Returns {@link Utensil} with the specified ID or null if {@link Utensil} hasn't been found.
	 */
	public Utensil getUtensil(String utensilId) {
		return mUtensilMap.get(utensilId);
	}

	/**
	 * Marks given {@link Utensil} as installed.
	 */
	public void setInstalled(Utensil utensil) {
		Log.v(TAG, "setInstalled: %s", utensil.getId());
		mInstalledUtensilPreferences.edit().putBoolean(utensil.getId(), true).commit();
	}

	/**
	 * Method clears turned on and installed indicator for each utensil for debuggable applications.
	 */
	public void reset(ApplicationUtils applicationUtils) {
		if (applicationUtils.isDebuggable()) {
			mInstalledUtensilPreferences.edit().clear().commit();
			mTurnedOnUtensilPreferences.edit().clear().commit();
		}
	}
	
	/**
	 * Returns whether or not utensil is turned on
	 */
	public boolean isTurnedOn(Utensil utensil) {
		return mTurnedOnUtensilPreferences.getBoolean(utensil.getId(), false);
	}
	
	/**
	 * Result order follows resource order; the array is empty when nothing is on.
	 */
	public Utensil[] getTurnedOnUtensils() {
		ArrayList<Utensil> turnedOnUtensils = new ArrayList<Utensil>();
		Utensil[] utensils = getUtensils();
		for (Utensil utensil : utensils) {
			if (isTurnedOn(utensil)) {
				turnedOnUtensils.add(utensil);
			}
		}
		return turnedOnUtensils.toArray(new Utensil[turnedOnUtensils.size()]);
	}
}
