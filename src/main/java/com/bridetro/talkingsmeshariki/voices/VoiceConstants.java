/*
 * Names the elements and attributes of the voices XML resource that VoiceManager and Voice read.
 */
package com.bridetro.talkingsmeshariki.voices;

public interface VoiceConstants {
	interface XML {
		
		interface Voice {

			String TAG = "voice";

			String ATTRIBUTE_ID = "id";

			String ATTRIBUTE_PITCH = "pitch";

			String ATTRIBUTE_TEMPO = "tempo";

			String ATTRIBUTE_TITLE = "title";

			String ATTRIBUTE_RATE = "rate";

			String ATTRIBUTE_LEVEL_MAGNIFIER = "levelMagnifier";
			
		}


		String VOICES_TAG = "voices";

		String ATTRIBUTE_DEFAULT = "default";
		
	}
}
