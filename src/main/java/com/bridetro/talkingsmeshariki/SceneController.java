/*
 * Runs the record, transform and replay loop of a talking character and keeps it in step with an
 * AnimationEngine. Recorder callbacks, animation state callbacks and public lifecycle calls mostly
 * post MessageId codes to a private HandlerThread, and handleMessage turns those codes into
 * recording, listening, playback and teardown. When speech ends, the recorded chunks are joined
 * and amplified toward MAX_PCM_LEVEL. In demo mode they are also shortened and faded. They are
 * then shifted in pitch, rate and tempo for the current voice and played by SamplePlayer, whose
 * finish callback resets the animation. Callers write isPaused and audioState, and the handler
 * thread reads them; while paused, queued messages other than DESTROY are dropped.
 */
package com.bridetro.talkingsmeshariki;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;

import com.bridetro.sounds.WavFileWriter;
import com.bridetro.soundtouch.SoundTouchHelper;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine.State;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine.StateChangeListener;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.voices.Voice;
import com.bridetro.talkingsmeshariki.voices.VoiceManager;
import com.bridetro.vad.AudioRecordStateListener;
import com.bridetro.vad.AudioRecordTask;
import com.bridetro.vad.PlaybackListener;
import com.bridetro.vad.SamplePlayer;

import java.util.List;

public class SceneController implements StateChangeListener, Callback, AudioRecordStateListener, PlaybackListener {

    private static final String TAG = SceneController.class.getSimpleName();
    private final static double POWER_THRESHOLD = Math.pow(10, 4.5);
    private final static int ATTENUATION_PERIOD_IN_SECONDS = 1;
    private final static int MAX_DURATION_IN_SECONDS = 3;
    /**
     * Target peak for normalising recorded speech in startPlayer, also handed to SamplePlayer as
     * its maximum level.
     */
    public final static int MAX_PCM_LEVEL = 25000;
    private final static int PCM_LEVEL_MAGNIFIER = 3;
    /**
     * When true, speech that onSpeechFinished reports as not long enough is still replayed instead
     * of ending the turn.
     */
    private static final boolean alwaysRecordSamples = false;

    /**
     * Message codes posted to the handler thread; each int value becomes Message.what.
     */
    private enum MessageId {

        START_RECORDER(1), STOP_ANY_AUDIO_OPERATION(2), START_PLAYER(3), STOP_RECORDER(4), PLAYBACK_FINISHED(5), START_LISTENING(6), START_ANIMATION(7), PAUSE(8), RESUME(9), NOISE_MEASURING_FINISHED(10), DESTROY(11);

        private int value;

        private MessageId(final int aValue) {
            value = aValue;
        }

        public int getIntValue() {
            return value;
        }

        /**
         * Linear scan over the constants; returns null when no constant has the given code.
         */
        public static MessageId valueOf(final int aValue) {
            for (final MessageId item : MessageId.values()) {
                if (item.getIntValue() == aValue) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * RECORDING means recording is wanted; switching to IDLE makes any START_RECORDER message
     * still in the queue do nothing when it is handled.
     */
    private enum AudioState {

        RECORDING, IDLE;
    }
    private boolean mIsInDemoMode = false;
    private boolean mDestroyed = false;
    private Context mContext;
    private PreferencesHelper mPreferences;

    private Voice mCurrentVoice;

    private Handler handler;
    private AudioRecordTask audioTask;
    private AnimationEngine animationEngine;
    private AudioState audioState = AudioState.IDLE;
    private SamplePlayer samplePlayer;
    /**
     * Set by pause(); while true, handleMessage drops every message except DESTROY.
     */
    private boolean isPaused = false;
    private WavFileWriter wavFileWriter;
    private short[] lastSample;
    private String lastSampleFilePath;
    /**
     * When true, startPlayer also writes each processed sample to a WAV file; toggled by
     * startRecording and stopRecording.
     */
    private boolean isRecordingVideo;
    private AudioManager audioManager;
    private boolean noiseMeasured;
    private VoiceManager mVoiceManager;
    private SceneStatusListener sceneStatusListener;
    private StatisticsManager statisticsManager;

    public SceneController(AnimationEngine aAnimationEngine, Context applicationContext, InternalSoundPlayer internalSoundPlayer, StatisticsManager statisticsManager, PreferencesHelper preferencesHelper) {
        mContext = applicationContext;
        mPreferences = preferencesHelper;

        // A dedicated looper thread; handleMessage runs on it because this object is the handler's
        // callback.
        final HandlerThread handlerThread = new HandlerThread("SceneController handler thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);

        animationEngine = aAnimationEngine;
        animationEngine.setStateChangedListener(this);
        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        if (samplePlayer == null) {
            samplePlayer = new SamplePlayer(audioManager, animationEngine);
            samplePlayer.setMaxLevel(MAX_PCM_LEVEL);
        }
        animationEngine.setSoundLevelProvider(samplePlayer);

        wavFileWriter = new WavFileWriter(applicationContext, AudioRecordTask.SAMPLE_RATE_IN_HZ, internalSoundPlayer);
        noiseMeasured = false;
        this.statisticsManager = statisticsManager;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Synchronized because it is called directly from onSoundStateChanged as well as from the
     * handler thread. It creates and executes a task the first time, resumes a paused one, ignores
     * a running one and re-executes a stopped one.
     */
    private synchronized void startRecorder(boolean measuringNeeded) {
        Log.v(TAG, "startRecorder: measuringNeeded=%b", measuringNeeded);
        if (audioTask == null) {
            audioTask = new AudioRecordTask(this);
            audioTask.execute(measuringNeeded);
        } else if (audioTask.isPaused() && !audioTask.isStopped()) {
            audioTask.resume();
        } else if (!audioTask.isPaused() && !audioTask.isStopped()) {
            Log.v(TAG, "startRecorder: recorded already started");
        } else {
            Log.v(TAG, "startRecorder: restarting recorder");
            audioTask.execute(measuringNeeded);
        }
    }

    @Override
    public void onSoundStateChanged(State state, final boolean isPlaying) {
        Log.v(TAG, "onSoundStateChanged: state=%s, isPlaying=%b", state, isPlaying);
        // Only the IDLE animation state matters here: with sound playing and the recorder running,
        // recording is paused and audio stopped; with no sound and no recorder or a paused one,
        // recording starts with noise measurement.
        if (state == State.IDLE) {
            if (isPlaying) {
                if (audioTask != null && !audioTask.isPaused()) {
                    handler.obtainMessage(MessageId.STOP_RECORDER.getIntValue()).sendToTarget();
                    goToAudioState(AudioState.IDLE);
                    stopAnyAudio();
                }
            } else {
                if (audioTask == null) {
                    goToAudioState(AudioState.RECORDING);
                    handler.obtainMessage(MessageId.START_RECORDER.getIntValue()).sendToTarget();
                    startRecorder(true);
                } else if (audioTask.isPaused()) {
                    goToAudioState(AudioState.RECORDING);
                    handler.obtainMessage(MessageId.START_RECORDER.getIntValue()).sendToTarget();
                    startRecorder(true);
                }
            }
        }
    }

    private void goToAudioState(final AudioState aState) {
        Log.v(TAG, "goToAudioState: state=%s", aState);
        audioState = aState;
    }

    @Override
    public void onStateChanged(final State state) {
        Log.v(TAG, "onStateChanged: state=%s", state);
        // Back to IDLE: an existing recorder is restarted after 300 ms, and that message is
        // ignored if audioState has gone back to IDLE by then.
        if (state == State.IDLE) {
            if (audioTask != null) {
                goToAudioState(AudioState.RECORDING);
                final Message msg = handler.obtainMessage(MessageId.START_RECORDER.getIntValue());
                handler.sendMessageDelayed(msg, 300);
            }
        } else if (state == State.INTERACTIVITY || state == State.REPLAYING) {
            handler.obtainMessage(MessageId.STOP_ANY_AUDIO_OPERATION.getIntValue()).sendToTarget();
            goToAudioState(AudioState.IDLE);
            if (audioTask != null) {
                stopAnyAudio();
            }
        } else if (state == State.TALKING) {
        } else if (state == State.LISTENING) {
        }
    }

    @Override
    public boolean handleMessage(final Message message) {
	boolean handled = true;
	MessageId messageId = MessageId.valueOf(message.what);
	Log.v(TAG, "handleMessage: %s, isPaused=%b", messageId, isPaused);
        // The VoiceManager is built lazily on the handler thread at the first message, so
        // getVoiceManager returns null until then.
        if (mVoiceManager == null) {
            mVoiceManager = new VoiceManager(mContext, mPreferences);
            mCurrentVoice = mVoiceManager.getCurrentVoice();
        }
	// While paused, every message except DESTROY is dropped yet still reported as handled.
	if (!isPaused || messageId == MessageId.DESTROY) {
            switch (messageId) {
                case START_ANIMATION:
                    animationEngine.start();
                    break;
                case NOISE_MEASURING_FINISHED:
                    if (noiseMeasured && sceneStatusListener != null) {
                        sceneStatusListener.onSceneStarted();
                    }
                    break;
                case STOP_RECORDER:
                    stopAnyAudio();
                    break;
                case START_PLAYER:
                    statisticsManager.logTalking();
		    // Sample processing and playback run on a new thread so the handler thread can keep
		    // handling other messages meanwhile.
		    new Thread(new Runnable() {
                        public void run() {
                            startPlayer(mIsInDemoMode);
                        };
                    }).start();
                    break;
                case START_LISTENING:
                    statisticsManager.logListening();
                    animationEngine.startListening();
                    break;
		// Ends a turn: audio stops and the animation leaves both talking and listening.
		case PLAYBACK_FINISHED:
		    stopAnyAudio();
		    animationEngine.stopTalking();
		    animationEngine.stopListening();
		    break;
                case STOP_ANY_AUDIO_OPERATION:
                    stopAnyAudio();
                    break;
                case START_RECORDER:
                    boolean isMeasuringNeeded = false;
                    if (audioState == AudioState.IDLE) {
                        Log.v(TAG, "handleMessage: recrding interrupted");
                        break;
                    }
                    // arg1 == 1 asks for noise measurement; only start(true) sets it, and the
                    // other senders leave it 0.
                    if (message.arg1 == 1) {
                        isMeasuringNeeded = true;
                    }
                    startRecorder(isMeasuringNeeded);
                    break;
		case DESTROY:
		    handleDestroy();
		    break;
		default:
		    Log.v(TAG, "handleMessage: message unhandled");
		    handled = false;
		    break;
            }
	}
	return handled;
    }

    private short[] getLastSample() {
        return lastSample;
    }

    private void startPlayer(boolean isInDemoMode) {
        Log.v(TAG, "startPlayer: isInDemoMode=%b", isInDemoMode);
        lastSampleFilePath = null;
        // Reads the chunks the recorder queued; in the onSpeechFinished path STOP_RECORDER has
        // already paused the recorder on the looper.
        List<short[]> recordedSamples = audioTask.getAudioDataQueue();
        if (recordedSamples.size() == 0) {
            Log.w(TAG, "startPlayer: recordedSamples size ZERO!!!");
            handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
        } else {
            // Sizing the buffer from the first chunk assumes every chunk has the same length.
            int originalSampleSize = recordedSamples.size() * recordedSamples.get(0).length;
            short[] inSample = new short[originalSampleSize];
            int offset = 0;
            for (short[] arr : recordedSamples) {
                System.arraycopy(arr, 0, inSample, offset, arr.length);
                offset += arr.length;
            }
	    // Read once so the whole sample is processed with a single voice even if setCurrentVoice
	    // runs meanwhile.
	    Voice currentVoice = mCurrentVoice;
            short max = AudioRecordTask.getMax(inSample);
            // A silent recording would make the gain divide by zero, so its peak is taken as 1.
            if (max == 0) {
                max = 1;
            }
            Log.v(TAG, "startPlayer: peakValue=%d", max);

	    double magnifier = 1;
            // Integer division of the target by the peak: a peak of 10000 gives 25000 / 10000 = 2,
            // and a peak at or above 25000 leaves the gain at 1.
            if (max < MAX_PCM_LEVEL) {
                magnifier = MAX_PCM_LEVEL / max;
            }

	    // Each sample is scaled by the gain and the voice's level magnifier, rounded and clamped
	    // to the short range: 9000 with gain 2 and magnifier 2 gives 36000, stored as 32767.
	    for (int i = 0; i < inSample.length; i++) {
		double d = inSample[i] * magnifier * (currentVoice == null ? 1 : currentVoice.getLevelMagnifier());
		int rounded = (int)Math.round(d);
		if (rounded <= Short.MAX_VALUE && rounded >= (Short.MAX_VALUE + 1) * -1) {
		    inSample[i] = (short)rounded;
		} else if (rounded > Short.MAX_VALUE) {
		    inSample[i] = (Short.MAX_VALUE);
		} else if (rounded < (Short.MAX_VALUE + 1) * -1) {
		    inSample[i] = (Short.MAX_VALUE + 1) * -1;
		}
	    }

            Log.v(TAG, "startPlayer: original sample size=%d", inSample.length);
            if (isInDemoMode) {
		inSample = performVolumeAttenuation(inSample);
                Log.v(TAG, "startPlayer: after adding attenuation size=%d", inSample.length);
            }
            if (currentVoice == null) {
		Log.w(TAG, "startPlayer: current voice null!!!");
                handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
            } else {
                // Must match the recording rate.
                final SoundTouchHelper soundTouchHelper = new SoundTouchHelper(AudioRecordTask.SAMPLE_RATE_IN_HZ, currentVoice.getPitch(), currentVoice.getRateChange(), currentVoice.getTempoChange());
                // The voice's pitch, rate and tempo changes are applied here; the result is kept
                // in lastSample until playback finishes.
                lastSample = soundTouchHelper.processSample(inSample);
		Log.v(TAG, "startPlayer: precessed sample size=%d", lastSample.length);
		if (isRecordingVideo) {
                    // The path is stored before playback starts, so getLastSampleFilePath can
                    // return it; it stays null when video is not being recorded.
                    lastSampleFilePath = wavFileWriter.writeToFileAsync(lastSample);
                }
                // This controller is the playback listener, so onPlaybackFinished posts
                // PLAYBACK_FINISHED when playback is done.
                samplePlayer.playRecordedSamples(lastSample, this, lastSample);
            }
        }
    }

    // Cuts the sample down to MAX_DURATION_IN_SECONDS and fades out its last period
    private short[] performVolumeAttenuation(short[] sample) {
	// Whole seconds by integer division; a sample shorter than MAX_DURATION_IN_SECONDS seconds is
	// returned unchanged.
	int secondsToPlay = sample.length / AudioRecordTask.SAMPLE_RATE_IN_HZ;
	if (secondsToPlay >= MAX_DURATION_IN_SECONDS) {
	    int attenuationPeriod = ATTENUATION_PERIOD_IN_SECONDS * AudioRecordTask.SAMPLE_RATE_IN_HZ;
	    // With R samples per second the kept length is 3R samples, and the fade covers the last R
	    // of them.
	    int maxLength = attenuationPeriod * MAX_DURATION_IN_SECONDS;
	
	    short[] adjustedSample = new short[maxLength];
	    System.arraycopy(sample, 0, adjustedSample, 0, maxLength);
	    
	    short max = AudioRecordTask.getMax(adjustedSample);
	    Log.v(TAG, "adjustVolumeLevels: peakValue=%d", max);
	    Log.v(TAG, "adjustVolumeLevels: secondsToPlay=%d", secondsToPlay);
	    Log.v(TAG, "adjustVolumeLevels: attenuationPeriod=%d", attenuationPeriod);

	    // The gain falls linearly over the last second: halfway through, step is R/2 and currMax
	    // is about max/2, so the gain is about 0.5. currMax is truncated to whole units, so the
	    // gain moves in small steps.
	    int index = maxLength - attenuationPeriod;
	    int step = 0;
	    while (index < adjustedSample.length) {
		short currMax = (short)(max * (attenuationPeriod - step) / attenuationPeriod); 
		float magnifier = (float)currMax / max;
		float d = (float)adjustedSample[index] * magnifier;
		adjustedSample[index] = (short)Math.round(d);
		
		index ++;
		step ++;
	    }

	    sample = adjustedSample;
	}
	return sample;
    }

    /**
     * Pauses the record task rather than releasing it, so startRecorder can resume it later;
     * reached from the handler thread and directly from pause().
     */
    public void stopAnyAudio() {
	Log.v(TAG, "stopAnyAudio:");
	if (audioTask != null) {
	    audioTask.pause();
	}
	if (samplePlayer != null) {
	    samplePlayer.stop();
	}
    }

    @Override
    public void onSpeechStarted() {
	Log.v(TAG, "onSpeechStarted:");
	handler.obtainMessage(MessageId.START_LISTENING.getIntValue()).sendToTarget();
    }

    @Override
    public void onSpeechFinished(boolean isLongEnough) {
	Log.v(TAG, "onSpeechFinished: isLongEnough=%b", isLongEnough);
	// STOP_RECORDER is queued before START_PLAYER so the looper pauses recording before the player
	// reads the chunks; speech that is too short just ends the turn.
	if (isLongEnough || alwaysRecordSamples) {
	    handler.obtainMessage(MessageId.STOP_RECORDER.getIntValue()).sendToTarget();
	    handler.obtainMessage(MessageId.START_PLAYER.getIntValue()).sendToTarget();
	} else {
	    handler.obtainMessage(MessageId.STOP_RECORDER.getIntValue()).sendToTarget();
	    handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
	}
    }
    
    @Override
    public void onNoiseMeasuringFinished() {
	Log.v(TAG, "onNoiseMeasuringFinished:");
        // Set before posting so that the NOISE_MEASURING_FINISHED handler sees it and notifies the
        // listener.
        noiseMeasured = true;
        handler.obtainMessage(MessageId.NOISE_MEASURING_FINISHED.getIntValue()).sendToTarget();
        handler.obtainMessage(MessageId.START_ANIMATION.getIntValue()).sendToTarget();
    }
    
    @Override
    public void onInitializationError() {
	Log.v(TAG, "onInitializationError:");
        // Dropping the task lets the next IDLE callback build a fresh AudioRecordTask.
        if (audioTask != null) {
            audioTask.stopAndReleaseAudioRecord();
            audioTask = null;
        }
        if (sceneStatusListener != null) {
            sceneStatusListener.onAudioInputError();
        }
    }

    public void startRecording() {
        isRecordingVideo = true;
    }

    public void stopRecording() {
        isRecordingVideo = false;
    }

    /**
     * Runs on the handler thread; quitting its looper ends that thread, so nothing posted after
     * DESTROY is handled.
     */
    private void handleDestroy() {
        mDestroyed = true;
	if (audioTask != null) {
	    audioTask.stopAndReleaseEverything();
	    audioTask = null;
	}
        
	if (samplePlayer != null) {
	    samplePlayer.deInit();
	}
        
        sceneStatusListener = null;
	lastSample = null;
	handler.getLooper().quit();
        
	wavFileWriter.destroy();
        audioManager = null;
        animationEngine = null;
    }

    public void onActivityDestroy() {
	// DESTROY is the one message handleMessage processes even while paused.
	handler.obtainMessage(MessageId.DESTROY.getIntValue()).sendToTarget();
    }

    @Override
    public void onPlaybackStarted() {
	Log.v(TAG, "onPlaybackStarted:");
    }

    @Override
    public void onPlaybackFinished() {
        Log.v(TAG, "onPlaybackFinished:");
	handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
	// Cleared here, once the player has finished with it.
	lastSample = null;
    }

    public String getLastSampleFilePath() {
        return lastSampleFilePath;
    }

    public WavFileWriter getWavFileWriter() {
        return wavFileWriter;
    }

    /**
     * The first start measures noise; the listener hears onSceneStarted once measuring finishes.
     */
    public void start(SceneStatusListener sceneStatusListener) {
	Log.v(TAG, "start: first start");
        this.sceneStatusListener = sceneStatusListener;
	start(true);
    }   
    
    private void start(boolean isNoiseMeasuringNeeded) {
        goToAudioState(AudioState.RECORDING);
        // arg1 carries the noise-measuring flag that START_RECORDER reads.
        final Message message = handler.obtainMessage(MessageId.START_RECORDER.getIntValue());
        message.arg1 = isNoiseMeasuringNeeded ? 1 : 0;
        message.sendToTarget();
        
	isPaused = false;
    }

    public void pause() {
	Log.v(TAG, "pause");
        if (isPaused) {
            Log.v(TAG, "pause: already paused");
        } else {
            // Set before stopping audio so messages already queued are dropped from now on.
            isPaused = true;
            stopAnyAudio();
            if (animationEngine != null) {
                animationEngine.pause(false);
            }
        }
    }

    public void resume() {
	Log.v(TAG, "resume");
        if (!isPaused) {
            Log.w(TAG, "resume: NOT paused");
        } else {
            // Only the animation is resumed here; this method does not restart the recorder.
            if (animationEngine != null) {
                animationEngine.resume();
            }
	    isPaused = false;
        }
    }

    public void onActivityStop() {
	Log.v(TAG, "onActivityStop");
        if (!isPaused) {
            pause();
        }
	// The AudioRecord is released but the task reference is kept, so later checks still see a
	// task.
	if (audioTask != null) {
	    audioTask.stopAndReleaseAudioRecord();
	}
    }
    
    public void onStartActivity() {
        Log.v(TAG, "onStartActivity");
        if (isPaused) {
            Log.v(TAG, "onStartActivity: we are paused so just resuming");
            resume();
        } else {
            // Not paused: recording restarts without noise measurement.
            start(false);
        }
    }

    public VoiceManager getVoiceManager() {
        return mVoiceManager;
    }

    public void setCurrentVoice(Voice voice) {
        if (voice == null) {
            throw new IllegalArgumentException("voice can't be null");
        }
        mCurrentVoice = voice;
    }

    public void setDemoModeEnabled(boolean isEnabled) {
	Log.v(TAG, "setDemoModeEnabled: isEnabled=%b", isEnabled);
        mIsInDemoMode = isEnabled;
        // startPlayer reads the demo flag for each new sample, and the engine's voice demo is
        // switched to match.
        if (isEnabled) {
            animationEngine.enableVoiceDemo();
        } else {
            animationEngine.disableVoiceDemo();
        }
    }

    public Voice getCurrentVoice() {
        return mCurrentVoice;
    }
}
