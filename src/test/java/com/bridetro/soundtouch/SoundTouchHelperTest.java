/*
 * Runs SoundTouchHelper on one second of a 250 Hz sine at 8000 Hz. It checks the output length
 * directly and the frequency by zero crossings in the middle half, away from the edges.
 */
package com.bridetro.soundtouch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTouchHelperTest
{
	private static final int RATE = 8000;

	@Test
	public void pitchRaisesFrequencyAndKeepsLength()
	{
		// Expects the frequency to double, 250 to 500 Hz within 3%, with the length unchanged
		// within 160 samples.
		short[] out = new SoundTouchHelper(RATE, 12, 0, 0).processSample(tone(250, RATE));

		assertEquals(RATE, out.length, RATE * 0.02);
		assertEquals(500, frequency(out), 500 * 0.03);
	}

	@Test
	public void tempoShortensAndKeepsFrequency()
	{
		// Expects half the samples, 4000 ± 160, at the same 250 Hz.
		short[] out = new SoundTouchHelper(RATE, 0, 0, 100).processSample(tone(250, RATE));

		assertEquals(RATE / 2, out.length, RATE * 0.02);
		assertEquals(250, frequency(out), 250 * 0.03);
	}

	static short[] tone(double hz, int length)
	{
		short[] samples = new short[length];
		for (int i = 0; i < length; i++)
		{
			samples[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * i / RATE));
		}
		return samples;
	}

	/** Zero crossings over the middle half, in Hz. */
	static double frequency(short[] samples)
	{
		int from = samples.length / 4;
		int to = samples.length * 3 / 4;
		int crossings = 0;
		for (int i = from + 1; i < to; i++)
		{
			if ((samples[i - 1] < 0) != (samples[i] < 0))
			{
				crossings++;
			}
		}
		// Each period has two crossings. For 250 Hz over the 4000 middle samples there are about
		// 250 crossings, and 250 / 2 × 8000 / 4000 = 250.
		return crossings / 2.0 * RATE / (to - from);
	}
}
