package com.bridetro.soundtouch;

/**
 * Changes a mono 16-bit sample the way SoundTouch's settings name it: pitch in semitones (length
 * kept), rate change in percent (faster and higher together), tempo change in percent (faster,
 * pitch kept). The tempo part is a WSOLA time-stretch, the rate part a linear-interpolation
 * resampler; the output is about N / ((1 + rate/100) * (1 + tempo/100)) samples long.
 */
public class SoundTouchHelper
{
	private static final int SEQUENCE_MS = 40;
	private static final int OVERLAP_MS = 8;
	private static final int SEEK_MS = 15;

	private final int sequence;
	private final int overlap;
	private final int seek;
	private final double rate;
	private final double tempo;

	public SoundTouchHelper(int sampleRate, int pitchSemitones, int rateChange, int tempoChange)
	{
		// At 8000 Hz this gives a sequence of 320, an overlap of 64 and a seek of 120 samples.
		// Integer division truncates the results.
		sequence = sampleRate * SEQUENCE_MS / 1000;
		overlap = sampleRate * OVERLAP_MS / 1000;
		seek = sampleRate * SEEK_MS / 1000;
		// For example, +12 semitones gives a factor of 2.0 and -12 gives 0.5.
		double pitch = Math.pow(2, pitchSemitones / 12.0);
		// As in SoundTouch, a pitch shift is a resample by the pitch factor, with the tempo
		// stretched back by the same factor.
		rate = (1 + rateChange / 100.0) * pitch;
		// For example, with pitch +12 and no rate or tempo change, rate is 2 and tempo is 0.5. The
		// stretch doubles the length and the resample halves it again, so the length is kept and
		// the pitch doubles.
		tempo = (1 + tempoChange / 100.0) / pitch;
	}

	/**
	 * @return a new array; the input is left unchanged
	 */
	public short[] processSample(short[] in)
	{
		float[] samples = new float[in.length];
		for (int i = 0; i < in.length; i++)
		{
			samples[i] = in[i];
		}
		// Each step divides the length by its factor, so the total is N / (tempo * rate).
		samples = resample(stretch(samples, tempo), rate);
		short[] out = new short[samples.length];
		for (int i = 0; i < out.length; i++)
		{
			// Clamping before the cast keeps an out-of-range value from wrapping around instead of
			// saturating.
			out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i])));
		}
		return out;
	}

	/**
	 * Output sample i is input position i * factor, linearly interpolated.
	 */
	private static float[] resample(float[] in, double factor)
	{
		if (factor == 1 || in.length == 0)
		{
			return in;
		}
		// For example, 1000 samples at factor 2 give 500 samples, and at factor 0.5 give 2000.
		float[] out = new float[(int) Math.round(in.length / factor)];
		for (int i = 0; i < out.length; i++)
		{
			double pos = i * factor;
			int k = (int) pos;
			float frac = (float) (pos - k);
			// Positions at or past the last sample read the last sample again, so the final output
			// indices stay in bounds.
			float a = in[Math.min(k, in.length - 1)];
			float b = in[Math.min(k + 1, in.length - 1)];
			out[i] = a + (b - a) * frac;
		}
		return out;
	}

	/**
	 * WSOLA: each step outputs (sequence - overlap) samples taken near the nominal input
	 * position, starting at the offset whose first overlap samples best match the natural
	 * continuation of the previous piece, and cross-fading over them.
	 */
	private float[] stretch(float[] in, double factor)
	{
		int n = in.length;
		if (factor == 1 || n == 0)
		{
			return in;
		}
		// Each step needs a whole sequence plus the seek window inside the input.
		if (n < sequence + seek)
		{
			// Too short to stretch: resampling keeps the length right at least.
			return resample(in, factor);
		}
		int hop = sequence - overlap;
		int outLength = (int) Math.round(n / factor);
		// The extra sequence of room takes the last step, which can write up to hop - 1 samples
		// past outLength. These are trimmed below.
		float[] out = new float[outLength + sequence];
		// The first piece has nothing before it to match, so it is copied unchanged.
		System.arraycopy(in, 0, out, 0, hop);
		int written = hop;
		int midStart = hop;
		double nominal = hop * factor;
		while (written < outLength)
		{
			// Near the end the nominal position stops at the last whole sequence, so the output
			// still reaches its full length.
			int center = (int) Math.min(nominal, n - sequence);
			int from = Math.max(0, center - seek / 2);
			int to = Math.min(n - sequence, center + seek / 2);
			int best = bestOffset(in, midStart, from, to);
			for (int i = 0; i < overlap; i++)
			{
				// This is a linear cross-fade. At i = 0 the output is all previous continuation,
				// and the new piece's weight rises to (overlap - 1) / overlap.
				out[written + i] = (in[midStart + i] * (overlap - i) + in[best + i] * i) / overlap;
			}
			// best is at most n - sequence, so best + hop stays inside the input.
			System.arraycopy(in, best + overlap, out, written + overlap, hop - overlap);
			written += hop;
			// This is where the piece just copied would naturally go on. The next step matches
			// against it.
			midStart = best + hop;
			nominal += hop * factor;
		}
		float[] result = new float[outLength];
		System.arraycopy(out, 0, result, 0, outLength);
		return result;
	}

	private int bestOffset(float[] in, int reference, int from, int to)
	{
		int best = from;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int start = from; start <= to; start++)
		{
			double correlation = 0;
			// The tiny start value keeps an all-silent candidate from dividing by zero.
			double energy = 1e-9;
			for (int i = 0; i < overlap; i++)
			{
				correlation += in[reference + i] * in[start + i];
				energy += in[start + i] * in[start + i];
			}
			// Only the candidate's energy is divided out, so a candidate does not win just by
			// being louder. On a tie the earliest offset is kept.
			double score = correlation / Math.sqrt(energy);
			if (score > bestScore)
			{
				bestScore = score;
				best = start;
			}
		}
		return best;
	}
}
