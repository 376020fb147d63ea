/*
 * Loads every voice from the voices XML resource once at construction into a map keyed by id, and
 * picks as default the voice whose id matches the root element's default attribute. The chosen
 * voice id lives in preferences: setCurrentVoice accepts only known ids, and getCurrentVoice falls
 * back to the default when none is stored or the stored id is unknown. I/O and parser failures
 * during loading are rethrown as Error, while a malformed layout raises IllegalArgumentException.
 */
package com.bridetro.talkingsmeshariki.voices;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.voices.VoiceConstants.XML;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceManager {

	private static final String TAG = VoiceManager.class.getSimpleName();
	private HashMap<String, Voice> mVoices;
	private Voice mDefaultVoice;
	private PreferencesHelper	mPreferences;
	
	public VoiceManager(Context context, PreferencesHelper preferences) {
		// Parsing runs before the preferences null check, so a bad resource fails first.
		try {
			parseVoices(context);
		} catch (IOException e) {
			Log.w(TAG, "VoiceManager init: e");
			throw new Error(e);
		} catch (XmlPullParserException e) {
			Log.w(TAG, "VoiceManager init: e");
			throw new Error(e);
		}
		
		if (preferences == null) {
			throw new IllegalArgumentException("preferences can't be null");
		}
		mPreferences = preferences;
	}
	
	/**
	 * A pull-parser walk: the voices start tag creates the map and records the default id, each
	 * voice start tag builds a Voice, and its end tag adds it; any other tag throws. A repeated id
	 * replaces the earlier entry, and the default id matches ignoring case.
	 */
	private void parseVoices(Context context) throws IOException, XmlPullParserException {
		mVoices = null;
		XmlResourceParser parser = context.getResources().getXml(R.xml.voices);
		HashMap<String, Voice> voices = null;
		String defVoice = null;
		Voice defaultVoice = null;
		Voice currentVoice = null;
		int eventType;
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			String tagName;
			switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.equalsIgnoreCase(XML.VOICES_TAG)) {
						voices = new HashMap<String, Voice>();
						defVoice = parser.getAttributeValue(null, XML.ATTRIBUTE_DEFAULT);
					} else if (tagName.equalsIgnoreCase(XML.Voice.TAG)) {
						currentVoice = Voice.parseXML(parser, context);
					} else {
						throw new IllegalArgumentException("Unexpected start tag " + tagName);
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if (tagName.equalsIgnoreCase(XML.VOICES_TAG)) {
						// The map is published only when the closing voices tag is reached, which
						// lets the check below detect a missing root section.
						mVoices = voices;
					} else if (tagName.equalsIgnoreCase(XML.Voice.TAG)) {
						if (currentVoice != null) {
							voices.put(currentVoice.getId(), currentVoice);
							if (currentVoice.getId().equalsIgnoreCase(defVoice)) {
								defaultVoice = currentVoice;
							}
						}
					} else {
						throw new IllegalArgumentException("Unexpected end tag " + tagName);
					}
					break;
			}
		}
		parser.close();
		if (mVoices == null) {
			Log.w(TAG, "parseVoices: no voices section found in XML!!!");
			throw new IllegalArgumentException("no voices section found in XML!!!");
		}
		// The default attribute must match some voice id; a missing or unmatched one throws.
		if (defaultVoice == null) {
			throw new IllegalArgumentException("defaultVoice can't be null or empty");
		}
		mDefaultVoice = defaultVoice;
		Log.v(TAG, "parseVoices: voice count=%d", mVoices.size());
		Log.v(TAG, "parseVoices: default voice=%s", defaultVoice.getId());
		
	}

	public Voice getCurrentVoice() {
		Voice result = null;
		String currentVoiceId = mPreferences.getCurrentVoice();
		// No stored id, e.g. on first launch, yields the default voice.
		if (currentVoiceId == null) {
			Log.v(TAG, "getCurrentVoice: returning default voice");
			result = mDefaultVoice;
		} else {
			Log.v(TAG, "getCurrentVoice: found current voice id=%s", currentVoiceId);
			if (!mVoices.containsKey(currentVoiceId)) {
				Log.w(TAG, "getCurrentVoice: can't find voice with id=%s. Returning default one", currentVoiceId);
				result = mDefaultVoice;
			} else {
				result = mVoices.get(currentVoiceId);
			}
		}
		return result;
	}

	public void setCurrentVoice(String selectedVoiceId) {
		Log.v(TAG, "setCurrentVoice: voiceId=%s", selectedVoiceId);
		// An unknown id throws before anything is written, so the stored choice always names a
		// known voice.
		if (!mVoices.containsKey(selectedVoiceId)) {
			throw new IllegalArgumentException("unknown voiceId" + selectedVoiceId);
		}
		mPreferences.setCurrentVoice(selectedVoiceId);
	}

	/**
	 * Returns the internal map itself, so any change a caller makes to it alters this manager's
	 * voices.
	 */
	public Map<String, Voice> getVoices() {
		return mVoices;
	}
	
	public Voice getDefaultVoice() {
		return mDefaultVoice;
	}

	/**
	 * A null voice throws NullPointerException here.
	 */
	public void setCurrentVoice(Voice selectedVoice) {
		 setCurrentVoice(selectedVoice.getId());
	}
}
