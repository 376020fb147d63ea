package com.bridetro.sounds;

/**
 * Told by WavFileWriter, on its thread, once no WAV write is left queued.
 */
public interface WavFileWriteListener {

	/**
	 * Runs on the writer's thread, so code here must not touch views directly.
	 */
	void samplesWritten();
}
