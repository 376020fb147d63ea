package com.bridetro.vad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridetro.talkingsmeshariki.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioHost.Mic.class)
public class AudioRecordTaskTest
{
	private final AtomicInteger noiseMeasured = new AtomicInteger();
	private final AtomicInteger speechStarted = new AtomicInteger();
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
		short[] noise = new short[28000];
		for (int i = 0; i < noise.length; i++)
		{
			noise[i] = (short) (random.nextGaussian() * 1000);
		}
		AudioHost.say(noise);
		task = new AudioRecordTask(new AudioRecordStateListener()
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
			}
		});

		task.execute(true);
		while (AudioHost.isSaying())
		{
			Thread.sleep(50);
		}
		Thread.sleep(1000);

		assertEquals(1, noiseMeasured.get());
		assertEquals(0, speechStarted.get());
		assertTrue(task.getAudioDataQueue().size() < 20);
	}
}
