/*
 * Checked exception with a message, thrown by the audio read loop when a read returns an error
 * code.
 */
package com.bridetro.vad;

public class AudioRecordException extends Exception
{
	public AudioRecordException(String message)
	{
		super(message);
	}
}
