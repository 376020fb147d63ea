/*
 * Writes a whole sample array to a WAV file in one call. The headers are written first, then every
 * sample, and every multi-byte field passes through the two byte-swapping helpers. Failure to
 * open, write or close the file is logged and returned as false instead of being thrown.
 */
package com.bridetro.soundtouch.jni;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes samples as a canonical 44-byte-header RIFF/WAVE file: PCM, mono, 16-bit little-endian.
 */
public class SoundTouch
{
	private static final String TAG = SoundTouch.class.getSimpleName();

	/**
	 * @return false if the file could not be written
	 */
	public boolean writeWavFile(String path, short[] data, int sampleRate)
	{
		// The mono 16-bit samples take two bytes each, so 8000 samples give 16000 data bytes. The
		// RIFF size is then 16036, because 36 counts the WAVE tag, both chunk headers and the
		// 16-byte fmt body.
		int dataSize = data.length * 2;
		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			try
			{
				out.writeBytes("RIFF");
				writeInt(out, 36 + dataSize);
				out.writeBytes("WAVE");
				out.writeBytes("fmt ");
				writeInt(out, 16);
				writeShort(out, 1);              // PCM
				writeShort(out, 1);              // mono
				writeInt(out, sampleRate);
				writeInt(out, sampleRate * 2);   // byte rate
				writeShort(out, 2);              // block align
				writeShort(out, 16);             // bits per sample
				out.writeBytes("data");
				writeInt(out, dataSize);
				for (short sample : data)
				{
					writeShort(out, sample);
				}
			}
			finally
			{
				// Closing in finally frees the file even when a write throws. Closing also flushes
				// the buffer, so a failure there still returns false.
				out.close();
			}
			return true;
		}
		catch (IOException e)
		{
			Log.w(TAG, "writeWavFile: " + path, e);
			return false;
		}
	}

	private static void writeInt(DataOutputStream out, int value) throws IOException
	{
		// DataOutputStream writes big-endian, so the bytes are reversed first: 16 goes out as 10
		// 00 00 00.
		out.writeInt(Integer.reverseBytes(value));
	}

	private static void writeShort(DataOutputStream out, int value) throws IOException
	{
		out.writeShort(Short.reverseBytes((short) value));
	}
}
