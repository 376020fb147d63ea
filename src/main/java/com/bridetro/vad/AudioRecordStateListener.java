package com.bridetro.vad;

/**
 * Told by AudioRecordTask, on its read thread, where speech starts and ends.
 */
public interface AudioRecordStateListener
{
	/**
	 * Calls come on the read thread, so UI work has to be posted to the main thread.
	 */
	void onSpeechStarted();

	void onSpeechFinished(boolean isLongEnough);

	void onNoiseMeasuringFinished();

	void onInitializationError();
}
