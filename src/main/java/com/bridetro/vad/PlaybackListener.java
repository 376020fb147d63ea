package com.bridetro.vad;

/**
 * Told by SamplePlayer when a played sample ends or is stopped.
 */
public interface PlaybackListener
{
	void onPlaybackStarted();

	/**
	 * Called on the playback update thread at the end marker, or on the thread calling stop().
	 */
	void onPlaybackFinished();
}
