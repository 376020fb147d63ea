/*
 * Runs AudioRecordTask against the AudioHost.Mic shadow and counts listener callbacks in three
 * AtomicIntegers, which the task's threads update and the test reads. Each test resets AudioHost
 * first. Afterwards it stops everything and waits up to about 2 s for the static audioRecord field
 * to become null, so the next test starts without a recorder still held. The tests cover steady
 * noise followed by silence, a second execute after the recorder is released, and a device
 * reporting a minimum buffer size of 0.
 */
package com.bridetro.vad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.bridetro.talkingsmeshariki.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioHost.Mic.class)
public class AudioRecordTaskTest
{
	/**
	 * These are atomic because the callbacks may run on the task's own threads, not the test
	 * thread.
	 */
	private final AtomicInteger noiseMeasured = new AtomicInteger();
	private final AtomicInteger speechStarted = new AtomicInteger();
	private final AtomicInteger initErrors = new AtomicInteger();
	private AudioRecordTask task;

	@Before
	public void setUp()
	{
		AudioHost.reset();
	}

	@After
	public void release() throws InterruptedException
	{
		task.stopAndReleaseEverything();
		// Up to 100 checks, 20 ms apart, until the static recorder field is cleared.
		for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(AudioRecordTask.class, "audioRecord") != null; i++)
		{
			Thread.sleep(20);
		}
	}

	@Test
	public void steadyNoiseAndSilenceNeverStartSpeech() throws InterruptedException
	{
		// 2 s measured, 1.5 s more of the same room noise, then digital silence.
		Random random = new Random(5);
		// 28000 samples at 8000 per second make 3.5 s: 2 s for the noise measurement plus the 1.5
		// s the comment describes.
		short[] noise = new short[28000];
		for (int i = 0; i < noise.length; i++)
		{
			// Gaussian noise with a standard deviation of 1000. The fixed seed 5 gives the same
			// samples on every run.
			noise[i] = (short) (random.nextGaussian() * 1000);
		}
		AudioHost.say(noise);
		task = new AudioRecordTask(listener());

		task.execute(true);
		// Waits until AudioHost has played all the samples, then 1 s more, which is the silence
		// part.
		while (AudioHost.isSaying())
		{
			Thread.sleep(50);
		}
		Thread.sleep(1000);

		// Noise must be measured exactly once, no speech may start, and fewer than 20 items may
		// pile up in the queue.
		assertEquals(1, noiseMeasured.get());
		assertEquals(0, speechStarted.get());
		assertTrue(task.getAudioDataQueue().size() < 20);
	}

	@Test
	public void executedAgainItMeasuresNoiseAgain() throws InterruptedException
	{
		task = new AudioRecordTask(listener());
		task.execute(true);
		waitFor(() -> noiseMeasured.get() == 1);
		// The recorder is released, and the static field confirmed null, before the same task
		// object is executed again.
		task.stopAndReleaseAudioRecord();
		waitFor(() -> ReflectionHelpers.getStaticField(AudioRecordTask.class, "audioRecord") == null);

		task.execute(true);

		// The second execute must run the noise measurement again, which raises the count to 2.
		waitFor(() -> noiseMeasured.get() == 2);
	}

	@Test
	@Config(shadows = NoMinBufferMic.class)
	public void unknownMinBufferSizeReportsErrorWithoutCrash() throws InterruptedException
	{
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects any uncaught exception from the task's threads instead of letting it end the
		// run. The previous handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try
		{
			task = new AudioRecordTask(listener());
			task.execute(true);
			((Thread) ReflectionHelpers.getField(task, "readAudioThread")).join(5000);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		assertEquals(1, initErrors.get());
		// "[]" is the text of an empty list, so no thread crashed.
		assertEquals("[]", crashes.toString());
	}

	/** A device that cannot tell the minimum buffer size for 8 kHz mono 16-bit input. */
	@Implements(AudioRecord.class)
	public static class NoMinBufferMic extends AudioHost.Mic
	{
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat)
		{
			// Returns 0 for every sample rate, channel count and format, which the task must
			// report through onInitializationError.
			return 0;
		}
	}

	private AudioRecordStateListener listener()
	{
		return new AudioRecordStateListener()
		{
			public void onSpeechStarted()
			{
				speechStarted.incrementAndGet();
			}

			public void onSpeechFinished(boolean isLongEnough)
			{
			}

			public void onNoiseMeasuringFinished()
			{
				noiseMeasured.incrementAndGet();
			}

			public void onInitializationError()
			{
				initErrors.incrementAndGet();
			}
		};
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Gives a 10 s deadline, checks every 20 ms, and stops with "timed out" once the deadline
		// passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
