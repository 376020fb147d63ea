/*
 * Holds one voice's sound settings read from a voice element of the voices XML: parseXML reads the
 * id, title, rate, tempo, pitch and level magnifier attributes at the parser's current position
 * and passes them to a private constructor that rejects a missing id, title or number.
 */
package com.bridetro.talkingsmeshariki.voices;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.bridetro.talkingsmeshariki.util.ResourcesUtil;
import com.bridetro.talkingsmeshariki.util.StringUtils;
import com.bridetro.talkingsmeshariki.voices.VoiceConstants.XML;

public class Voice {
	
	private static final int DEFAULT_LEVEL_MAGNIFIER = 1; 
	/**
	 * Sentinel returned for a missing rate, tempo or pitch, which makes the constructor throw; an
	 * attribute that literally holds -999 is rejected the same way.
	 */
	private static final int INVALID_INT_VALUE = -999;
	private String mId;
	private String mTitle;
	private int mRate;
	private int mTempo;
	private int mPitch;
	private int mLevelMagnifier;
	
	private Voice(String id, String title, int rate, int tempo, int pitch, int levelMagnifier) {
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("id can't be null or empty");
		}
		mId 	= id;
		if (StringUtils.isEmpty(title)) {
			throw new IllegalArgumentException("title can't be null or empty");
		}
		mTitle 	= title;
		if (rate == INVALID_INT_VALUE || tempo == INVALID_INT_VALUE || pitch == INVALID_INT_VALUE || levelMagnifier == INVALID_INT_VALUE) {
			throw new IllegalArgumentException("one of the voice parameters has invalid value");
		}
		mRate = rate;
		mTempo = tempo;
		mPitch = pitch;
		mLevelMagnifier = levelMagnifier;
	}


	/**
	 * The parser must sit on a voice start tag, since attributes are read from its current
	 * element.
	 */
	public static Voice parseXML(XmlResourceParser parser, Context context) {
		String id 	= parser.getAttributeValue(null, XML.Voice.ATTRIBUTE_ID);
		String translationResId = parser.getAttributeValue(null, XML.Voice.ATTRIBUTE_TITLE);
		int resourceId = ResourcesUtil.getResourceId(context, "string", translationResId);
		// A title naming a string resource gives that resource's localized text; when the lookup
		// returns 0 the raw attribute text becomes the title.
		String title = resourceId == 0 ? translationResId : context.getString(resourceId);
		int rate 	= parser.getAttributeIntValue(null, XML.Voice.ATTRIBUTE_RATE, INVALID_INT_VALUE);
		int tempo 	= parser.getAttributeIntValue(null, XML.Voice.ATTRIBUTE_TEMPO, INVALID_INT_VALUE);
		int pitch 	= parser.getAttributeIntValue(null, XML.Voice.ATTRIBUTE_PITCH, INVALID_INT_VALUE);
		// The level magnifier defaults to 1, so unlike the other numbers it may be left out.
		int levelMagnifier 	= parser.getAttributeIntValue(null, XML.Voice.ATTRIBUTE_LEVEL_MAGNIFIER, DEFAULT_LEVEL_MAGNIFIER);
		return new Voice(id, title, rate, tempo, pitch, levelMagnifier);
	}
	
	public String getId() {
		return mId;
	}
	
	public int getPitch() {
		return mPitch;
	}
	
	public int getRateChange() {
		return mRate;
	}
	
	public int getTempoChange() {
		return mTempo;
	}
	
	public String getName() {
		return mTitle;
	}
	
	public int getLevelMagnifier() {
		return mLevelMagnifier;
	}
}
