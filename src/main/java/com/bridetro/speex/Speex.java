package com.bridetro.speex;

/**
 * Voice activity detection for 16-bit mono frames (AudioRecordTask: 160 samples at 8000 Hz).
 * It keeps a noise floor in dB: update() only feeds the floor; preprocess() says whether a frame
 * is speech and lets non-speech frames adapt the floor. Speech starts 10 dB above the floor and
 * continues while 6 dB above it. A frame under MIN_SPEECH_RMS, digital silence included, is
 * never speech.
 */
public class Speex
{
	private static final double MIN_SPEECH_RMS = 300;
	private static final double START_MARGIN_DB = 10;
	private static final double CONTINUE_MARGIN_DB = 6;
	/** The floor follows quieter frames fast and louder ones slowly, so speech barely lifts it. */
	private static final double FALL_RATE = 0.3;
	private static final double RISE_RATE = 0.02;

	private double noiseFloorDb;
	private boolean hasNoiseFloor;
	private boolean inSpeech;

	/**
	 * Starts afresh; the level rule does not depend on the rate or the frame size.
	 */
	public void init(int sampleRate, int frameSize)
	{
		hasNoiseFloor = false;
		inSpeech = false;
	}

	/**
	 * Feeds the noise estimate with a frame that is known not to be judged (noise measuring,
	 * or frames read while paused).
	 */
	public void update(short[] frame)
	{
		adaptNoiseFloor(toDb(rms(frame)));
		// Clearing inSpeech means the next judged frame must clear the 10 dB start margin again.
		inSpeech = false;
	}

	/**
	 * @return true if the frame is speech
	 */
	public boolean preprocess(short[] frame, int rate)
	{
		double rms = rms(frame);
		double db = toDb(rms);
		double margin = inSpeech ? CONTINUE_MARGIN_DB : START_MARGIN_DB;
		// Until a floor exists, any frame at or above MIN_SPEECH_RMS counts as speech.
		boolean isSpeech = rms >= MIN_SPEECH_RMS && (!hasNoiseFloor || db > noiseFloorDb + margin);
		if (!isSpeech)
		{
			// Only non-speech frames move the floor, so a long utterance does not raise it.
			adaptNoiseFloor(db);
		}
		inSpeech = isSpeech;
		return isSpeech;
	}

	public void destroy()
	{
		hasNoiseFloor = false;
		inSpeech = false;
	}

	private void adaptNoiseFloor(double db)
	{
		if (!hasNoiseFloor)
		{
			noiseFloorDb = db;
			hasNoiseFloor = true;
		}
		else
		{
			// For example, with a floor of 40 dB, a 50 dB frame lifts it to 40.2, while a 30 dB
			// frame drops it to 37.
			noiseFloorDb += (db < noiseFloorDb ? FALL_RATE : RISE_RATE) * (db - noiseFloorDb);
		}
	}

	private static double rms(short[] frame)
	{
		if (frame.length == 0)
		{
			return 0;
		}
		double sum = 0;
		for (short s : frame)
		{
			// The square is taken in double, so the sum over a long frame cannot overflow.
			sum += (double) s * s;
		}
		return Math.sqrt(sum / frame.length);
	}

	/** Levels under 1 count as 0 dB. */
	private static double toDb(double rms)
	{
		// For example, an RMS of 300 is about 49.5 dB.
		return 20 * Math.log10(Math.max(rms, 1));
	}
}
