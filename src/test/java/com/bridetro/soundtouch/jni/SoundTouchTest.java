/*
 * Writes five samples, including both 16-bit extremes, through SoundTouch.writeWavFile into a
 * temporary file. It then checks the file twice: once with javax.sound's WAV parser for the format
 * fields, and once byte by byte against the 44-byte little-endian RIFF header layout.
 */
package com.bridetro.soundtouch.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class SoundTouchTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesCanonicalPcmWav() throws Exception
	{
		short[] samples = {0, 1000, -1000, Short.MAX_VALUE, Short.MIN_VALUE};
		File file = folder.newFile("speech.wav");

		new SoundTouch().writeWavFile(file.getPath(), samples, 8000);

		AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
		AudioFormat format = fileFormat.getFormat();
		assertEquals(AudioFileFormat.Type.WAVE, fileFormat.getType());
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertEquals(8000, format.getSampleRate(), 0);
		assertEquals(16, format.getSampleSizeInBits());
		assertEquals(1, format.getChannels());
		assertEquals(false, format.isBigEndian());
		assertEquals(samples.length, fileFormat.getFrameLength());

		byte[] bytes = Files.readAllBytes(file.toPath());
		ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The file is 44 header bytes plus 2 bytes per mono 16-bit sample: 44 + 10 = 54.
		assertEquals(44 + 2 * samples.length, bytes.length);
		// The RIFF size at offset 4 excludes its own 8-byte header: 54 − 8 = 46.
		assertEquals(bytes.length - 8, wav.getInt(4));
		// The byte rate at offset 28 is rate × channels × bytes per sample: 8000 × 1 × 2 = 16000.
		assertEquals(16000, wav.getInt(28));
		// The data chunk size at offset 40 is 2 × 5 = 10 bytes.
		assertEquals(2 * samples.length, wav.getInt(40));
		short[] data = new short[samples.length];
		// The samples start right after the header and must come back exactly, extremes included.
		wav.position(44);
		wav.asShortBuffer().get(data);
		assertArrayEquals(samples, data);
	}
}
