package com.bridetro.vad;

/**
 * Told by SamplePLayer when a played sample ends or is stopped.
 */
public interface PlaybackListener
{
	void onPlaybackStarted();

	void onPlaybackFinished();
}
