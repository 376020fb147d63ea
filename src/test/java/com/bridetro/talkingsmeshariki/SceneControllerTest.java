/*
 * Exercises SceneController with a real AnimationEngine, feeding synthetic speech through
 * AudioHost and checking what comes back out of the speaker. Each test starts the scene, says a
 * 1.2 s utterance, and polls with runUntil, which advances the main looper and real time together
 * while logging the engine's state transitions into states. Assertions then look at the played
 * samples (length, pitch from zero crossings, peak), the cyclic frames gathered in mouthFrames,
 * the WAV file written while recording, and the release of audio resources. setUp builds a
 * three-animation set and a fresh controller; tearDown destroys it and waits for the recorder to
 * be let go.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.SurfaceView;

import com.bridetro.sounds.WavFileWriteListener;
import com.bridetro.sounds.WavFileWriter;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine.State;
import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;
import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.AnimationType;
import com.bridetro.talkingsmeshariki.animation.OnFrameChangedListener;
import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.voices.Voice;
import com.bridetro.talkingsmeshariki.voices.VoiceManager;
import com.bridetro.vad.AudioRecordTask;
import com.bridetro.vad.SamplePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The scene as the activity joins it: a real AnimationEngine on a SurfaceView, the
 * SceneController, and the audio host (microphone and speaker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class})
public class SceneControllerTest
{
	// Samples per second for every clip; 160 samples make one 20 ms frame, so RECORDED is 62
	// frames, 9920 samples.
	private static final int RATE = 8000;
	/** 0.2 s of silence, 1 s of a 300 Hz tone: 20 lead-in + 30 more tone frames + 12 quiet frames recorded. */
	private static final int RECORDED = (50 + 12) * 160;

	// Counts of listener callbacks, checked so that each event happens exactly once.
	private final AtomicInteger scenesStarted = new AtomicInteger();
	private final AtomicInteger audioErrors = new AtomicInteger();
	// Engine states in the order runUntil saw them, a new entry only on a change; assertions read
	// the last few and a timeout prints them all.
	private final List<State> states = new ArrayList<State>();
	// Frame indices reported for the cyclic animation, the proof that the mouth moved while
	// talking back.
	private final List<Integer> mouthFrames = new ArrayList<Integer>();
	private AnimationEngine engine;
	private SceneController scene;

	@Before
	public void setUp()
	{
		// Resets the audio host first, so no speech or playback from an earlier test is counted.
		AudioHost.reset();
		Application app = RuntimeEnvironment.getApplication();
		String dir = app.getFilesDir().getPath();
		AnimationSet set = new AnimationSet();
		set.setBaseDir(dir);
		set.setDimensions(320, 480);
		set.setListeningScreenPath(dir + "/listening.jpg");
		set.setSplashScreenPath(dir + "/splash.jpg");
		// One type per name, each holding a list of the same name; hello, idle and speaking are
		// the only animations the engine can pick.
		for (String name : new String[] {"hello", "idle", "speaking"})
		{
			AnimationType type = new AnimationType(name, set, name);
			type.addAnimationList(name, 10, null);
			set.addAnimationType(type);
		}
		Activity activity = Robolectric.setupActivity(Activity.class);
		SurfaceView view = new SurfaceView(activity);
		InternalSoundPlayer soundPlayer = InternalSoundPlayer.getInstance(app);
		StatisticsManager statistics = StatisticsManager.getInstance(app);
		engine = new AnimationEngine(view, set, soundPlayer, statistics);
		engine.setOnFrameChangedListener(new OnFrameChangedListener()
		{
			public void onFrameChanged(AnimationList animation, int frame, List<AnimationLayer> layers)
			{
			}

			public void onCyclicAnimationFrameChanged(AnimationList animation, int frame, List<AnimationLayer> layers)
			{
				mouthFrames.add(frame);
			}
		});
		activity.setContentView(view);
		// Lets the main-thread work from attaching the view run before the controller is built on
		// top of it.
		ShadowLooper.idleMainLooper();
		scene = new SceneController(engine, app, soundPlayer, statistics, new PreferencesHelper(app));
	}

	@After
	public void tearDown() throws InterruptedException
	{
		// Waits for the static recorder field on AudioRecordTask to clear, so a test does not end
		// while its audio thread still holds the microphone.
		scene.onActivityDestroy();
		runUntil("recorder released", () -> ReflectionHelpers.getStaticField(AudioRecordTask.class, "audioRecord") == null);
	}

	@Test
	public void talksBackAndListensAgain() throws InterruptedException
	{
		startScene();

		AudioHost.say(utterance());
		runUntil("playback", () -> AudioHost.played().size() == 1);
		runUntil("listening again", this::listening);

		// states ends on IDLE, which listening requires, so the two entries before it must be the
		// listening phase followed by talk-back.
		assertEquals(State.LISTENING, states.get(states.size() - 3));
		assertEquals(State.TALKING, states.get(states.size() - 2));
		short[] played = AudioHost.played().get(0);
		// The played clip is exactly the recorded frames, 62 × 160 = 9920 samples, not the 9600
		// that were said.
		assertEquals(RECORDED, played.length);
		// Allows 3 %, that is 9 Hz, either way.
		assertEquals(300, frequency(played), 300 * 0.03);
		// normalised: the 8000 peak is raised 3 times
		assertEquals(24000, AudioRecordTask.getMax(played), 100);
		int mouth = 0;
		for (int frame : mouthFrames)
		{
			mouth = Math.max(mouth, frame);
		}
		// The cyclic animation must reach frame 9 at some point during talk-back.
		assertEquals(9, mouth);

		// A second utterance must be heard as well, showing the controller really went back to
		// listening.
		AudioHost.say(utterance());
		runUntil("second playback", () -> AudioHost.played().size() == 2);
	}

	@Test
	public void chosenVoiceChangesPlayback() throws InterruptedException
	{
		startScene();
		// Both the controller and its voice manager are given the voice before anything is said.
		VoiceManager voices = scene.getVoiceManager();
		Voice chipmunk = voices.getVoices().get("chipmunk");
		scene.setCurrentVoice(chipmunk);
		voices.setCurrentVoice(chipmunk);

		AudioHost.say(utterance());
		runUntil("playback", () -> AudioHost.played().size() == 1);

		short[] played = AudioHost.played().get(0);
		// pitch 7 semitones up, tempo 10 % faster
		assertEquals(RECORDED / 1.1, played.length, RECORDED * 0.02);
		// 300 × 2^(7/12) ≈ 449.5 Hz, within 15 Hz.
		assertEquals(300 * Math.pow(2, 7 / 12.0), frequency(played), 300 * 0.05);
	}

	@Test
	public void microphoneFailureReportsAudioInputError() throws InterruptedException
	{
		// The microphone is made unavailable before start, so the failure comes from the first
		// attempt to record.
		AudioHost.setMicAvailable(false);

		scene.start(listener());

		runUntil("audio input error", () -> audioErrors.get() == 1);
		// A failed start reports the error only, never onSceneStarted.
		assertEquals(0, scenesStarted.get());
	}

	@Test
	public void speechIsWrittenToWavWhileRecordingVideo() throws Exception
	{
		final AtomicInteger written = new AtomicInteger();
		startScene();
		// Recording starts before the listener is set; the wait then needs exactly one
		// samplesWritten callback together with one playback.
		scene.startRecording();
		scene.getWavFileWriter().setListener(new WavFileWriteListener()
		{
			public void samplesWritten()
			{
				written.incrementAndGet();
			}
		});

		AudioHost.say(utterance());
		runUntil("samples written", () -> written.get() == 1 && AudioHost.played().size() == 1);

		File wav = new File(scene.getLastSampleFilePath());
		// The written file is also registered with the sound player under its file name.
		assertTrue(InternalSoundPlayer.getInstance(RuntimeEnvironment.getApplication()).hasSound(wav.getName()));
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Reads the data size stored at byte 40 of the 44-byte WAV header, halves it for 16-bit
		// samples, then reads them little-endian from byte 44: the file must hold exactly the
		// samples that were played.
		short[] data = new short[bytes.getInt(40) / 2];
		bytes.position(44);
		bytes.asShortBuffer().get(data);
		assertArrayEquals(AudioHost.played().get(0), data);
	}

	@Test
	public void sceneStartsWithoutExternalStorage() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		// The controller made in setUp is destroyed first; tearDown later destroys this
		// replacement.
		scene.onActivityDestroy();
		// external storage not mounted: the app has no external cache directory
		scene = new SceneController(engine, new ContextWrapper(app)
		{
			@Override
			public File getExternalCacheDir()
			{
				return null;
			}
		}, InternalSoundPlayer.getInstance(app), StatisticsManager.getInstance(app), new PreferencesHelper(app));

		// Passing means the scene starts and listens with no external cache directory at all.
		startScene();
	}

	@Test
	public void nextTalkBackReleasesThePreviousTrack() throws InterruptedException
	{
		startScene();
		AudioHost.say(utterance());
		runUntil("playback", () -> AudioHost.played().size() == 1);
		runUntil("listening again", this::listening);
		// Keeps the AudioTrack of the first talk-back, read from private fields, to check its
		// state after the next one.
		SamplePlayer player = ReflectionHelpers.getField(scene, "samplePlayer");
		AudioTrack first = ReflectionHelpers.getField(player, "mAudioTrack");

		AudioHost.say(utterance());
		runUntil("second playback", () -> AudioHost.played().size() == 2);

		// The second talk-back must have released the first track, leaving it uninitialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
	}

	@Test
	public void failedRawDumpKeepsTheWriterRunning() throws InterruptedException
	{
		WavFileWriter writer = scene.getWavFileWriter();
		File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
		// File.delete only removes an empty directory, so the files go first; with the directory
		// gone the raw dump has nowhere to write.
		for (File file : dir.listFiles())
		{
			file.delete();
		}
		assertTrue(dir.delete());

		writer.writeRawDataAsync(new short[160]);
		final AtomicBoolean handled = new AtomicBoolean();
		((Handler) ReflectionHelpers.getField(writer, "handler")).post(() -> handled.set(true));

		runUntil("writer after the failed dump", handled::get);
	}

	@Test
	public void talksBackAfterAFrozenInterruption() throws InterruptedException
	{
		startScene();
		// Plays hello as an interruption; the test waits for the INTERACTIVITY state and a return
		// to listening before speaking.
		engine.interrupt("hello", true);
		runUntil("interrupted", () -> state() == State.INTERACTIVITY);
		runUntil("listening after it", this::listening);

		AudioHost.say(utterance());
		runUntil("playback", () -> AudioHost.played().size() == 1);
		runUntil("listening again", this::listening);
		// Talk-back after the interruption must still move the mouth.
		assertFalse(mouthFrames.isEmpty());
	}

	private void startScene() throws InterruptedException
	{
		scene.start(listener());
		// Waits for exactly one onSceneStarted, then for the recorder to be judging speech.
		runUntil("scene started", () -> scenesStarted.get() == 1);
		runUntil("listening", this::listening);
	}

	/** Idle, with the recorder judging speech (not paused). */
	private boolean listening()
	{
		// audioTask and mState are private and read by reflection; a null task means nothing is
		// recording yet.
		AudioRecordTask task = ReflectionHelpers.getField(scene, "audioTask");
		return state() == State.IDLE && task != null && !task.isPaused();
	}

	private SceneStatusListener listener()
	{
		return new SceneStatusListener()
		{
			public void onAudioInputError()
			{
				audioErrors.incrementAndGet();
			}

			public void onSceneStarted()
			{
				scenesStarted.incrementAndGet();
			}
		};
	}

	private State state()
	{
		return ReflectionHelpers.getField(engine, "mState");
	}

	/** Runs the main looper alongside real time (the audio threads' clock) until the condition holds. */
	private void runUntil(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is 15 s of real time; each pass advances the main looper 20 ms and sleeps
		// 20 ms, so the audio threads move on in step with it.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what + ", states " + states, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			State state = state();
			// Adds the state only when it differs from the last one, so states holds transitions
			// rather than samples.
			if (states.isEmpty() || states.get(states.size() - 1) != state)
			{
				states.add(state);
			}
		}
	}

	private static short[] utterance()
	{
		// 1.2 × 8000 = 9600 samples: indices 0 to 1599 stay zero and 1600 to 9599 hold the tone
		// with peak 8000, so the clip ends on the tone.
		short[] samples = new short[(int) (1.2 * RATE)];
		for (int i = 0; i < RATE; i++)
		{
			samples[RATE / 5 + i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / RATE));
		}
		return samples;
	}

	/** Zero crossings over the middle half, in Hz. */
	private static double frequency(short[] samples)
	{
		// Counts sign changes, with zero taken as positive; a period has two crossings, so Hz =
		// crossings / 2 × RATE / span. For 9920 samples the span is 2480 to 7440, 4960 samples; a
		// 300 Hz tone gives about 372 crossings, and 372 / 2 × 8000 / 4960 = 300.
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
		return crossings / 2.0 * RATE / (to - from);
	}
}
