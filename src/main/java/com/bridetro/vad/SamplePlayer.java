/*
 * Plays a block of 16-bit mono PCM through a streaming AudioTrack and, while it sounds, reports a
 * loudness value that drives the talking animation. Before playback the envelope samples, or the
 * played samples if there is no envelope, are cut into 320-sample windows, and the peak absolute
 * value of each window is kept. Position callbacks on a background handler thread advance a window
 * counter, and getSoundLevel maps the current window's peak into the caller's range. A marker at
 * the last sample ends playback and tells the PlaybackListener. deInit marks the player destroyed,
 * quits the handler thread and releases the track, so a later playRecordedSamples call stops
 * before playing.
 */
package com.bridetro.vad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import com.bridetro.talkingsmeshariki.SoundLevelProvider;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.List;

public class SamplePlayer implements AudioTrack.OnPlaybackPositionUpdateListener, SoundLevelProvider {
    /**
     * Window length in samples for one sound level. It is both the AudioTrack notification period
     * and the slice size in calculateSoundLevels, so currentPosition can index
     * animationFramesSoundLevels directly.
     */
    private static final int AUDIO_FRAMES_PER_ANIMATION_FRAME = 320;
    private static final String TAG = SamplePlayer.class.getSimpleName();
    private AudioManager audioManager;
    /**
     * getSoundLevel copies the shared fields into these temp fields once per call and then reads
     * only the copies, so a track or array swapped by playRecordedSamples during the call does not
     * change what it checks.
     */
    private short[] tempSoundLevels;
    private AudioTrack tempAudioTrack;
    private int tempCurrentPosition;
    /**
     * Track of the latest playback; it is replaced, and the old one released, while holding the
     * object lock.
     */
    private AudioTrack mAudioTrack;
    /**
     * Peak per window: index i covers samples i*320 to i*320+319, and a trailing partial window
     * has no entry.
     */
    private short[] animationFramesSoundLevels;
    /**
     * Number of periodic notifications since playback started. It is written on the handler thread
     * and read by getSoundLevel.
     */
    private int currentPosition;
    /**
     * A window peak above this value makes getSoundLevel return aMax.
     */
    private int maxPcmLevel = 25000;
    private PlaybackListener playbackListener;
    private AnimationEngine mAnimationEngine;
    /**
     * deInit sets this before it takes the lock, and playRecordedSamples rechecks it inside the
     * lock before starting a track.
     */
    private volatile boolean mIsDestroyed = false;
    /**
     * Runs on its own thread, so onPeriodicNotification and onMarkerReached are not called on the
     * thread that plays.
     */
    private Handler playbackUpdateHandler;

    public SamplePlayer(AudioManager aAudioManager, AnimationEngine aAnimationEngine) {
        mAnimationEngine = aAnimationEngine;
        HandlerThread playbackUpdateHandlerThread = new HandlerThread("audio playback update handler thread");
        playbackUpdateHandlerThread.start();
        playbackUpdateHandler = new Handler(playbackUpdateHandlerThread.getLooper());
        audioManager = aAudioManager;
    }

    /**
     * Returns false if the minimum buffer size is invalid, the track fails to initialise, the
     * player was destroyed, or the write throws or reports an error. The blocking write means the
     * call returns only once every sample has been queued.
     */
    public boolean playRecordedSamples(final short[] aSamples, PlaybackListener aPlaybackListener, short[] envelopeSamples) {
        playbackListener = aPlaybackListener;
        boolean result = true;
        // 8 kHz mono 16-bit PCM
        int minBufferSize = AudioTrack.getMinBufferSize(AudioRecordTask.SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports failure as a negative error code.
        if (minBufferSize <= 0) {
            Log.e(TAG, "Error getting min buffer size=%d", minBufferSize);
            result = false;
        } else {
            Log.v(TAG, "onSpeechFinished: AudioTrack buffer size=%d", minBufferSize);
            // The buffer is twice the minimum size.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecordTask.SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2,
                    AudioTrack.MODE_STREAM);
            // The stream volume as a fraction of its maximum, for example 7 of 15 gives about
            // 0.47.
            float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = currentVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioTrack.setStereoVolume(currentVolume, currentVolume);
            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            // The constructor does not throw on failure, so the state is checked, and a track that
            // did not initialise is released here because nothing else holds it.
            int state = audioTrack.getState();
            if (state != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "Error initializing AudioTrack=%d", state);
                audioTrack.release();
                result = false;
            } else {
                Log.v(TAG, "onSpeechFinished: filling audio track buffer");
                // Callbacks go to the handler thread created in the constructor.
                audioTrack.setPlaybackPositionUpdateListener(this, playbackUpdateHandler);
                audioTrack.setPositionNotificationPeriod(AUDIO_FRAMES_PER_ANIMATION_FRAME);
                // The marker sits at the last sample, so onMarkerReached fires once the whole
                // buffer has played.
                audioTrack.setNotificationMarkerPosition(aSamples.length);
                calculateSoundLevels(envelopeSamples == null ? aSamples : envelopeSamples);
                // Reset before play so that the first notification moves the index from window 0
                // to window 1.
                currentPosition = 0;
                synchronized (this) {
                    if (mIsDestroyed) {
                        Log.v(TAG, "playRecordedSamples: mIsDestroyed=%b. Leaving ...", mIsDestroyed);
                        return false;
                    }
                    // The previous utterance's track is done with: release it before the new one plays.
                    if (mAudioTrack != null) {
                        mAudioTrack.release();
                    }
                    // Started before any data is written: a streaming track begins sounding as
                    // write fills its buffer.
                    audioTrack.play();
                    mAnimationEngine.startTalking();
                    mAudioTrack = audioTrack;

                }
                int written;
                try {
                    written = audioTrack.write(aSamples, 0, aSamples.length);
                } catch (Exception e) {
                    Log.w(TAG, "playRecordedSamples", e);
                    return false;
                }
                // A negative count is an AudioTrack error code. stop() also tells the listener
                // that playback finished.
                if (written < 0) {
                    Log.e(TAG, "error writing data to audiotrack=%d", written);
                    stop();
                    result = false;
                }

            }
        }
        return result;
    }


    /**
     * For example, 1000 samples give 3 windows covering 960 samples, and the last 40 are ignored.
     * Fewer than 320 samples give an empty array, so getSoundLevel returns aMin throughout.
     */
    private void calculateSoundLevels(short[] aPcmSamples) {
        Log.v(TAG, "calculateSoundLevels");
        int count = aPcmSamples.length / AUDIO_FRAMES_PER_ANIMATION_FRAME;
        animationFramesSoundLevels = new short[count];
        Log.v(TAG, "calculateSoundLevels: count=%d", animationFramesSoundLevels.length);
        for (int i = 0; i < count; i++) {
            int startPosition = i * AUDIO_FRAMES_PER_ANIMATION_FRAME;
            short maxValue = getMaxValue(aPcmSamples, startPosition, AUDIO_FRAMES_PER_ANIMATION_FRAME);
            if (maxValue < 0) {
                animationFramesSoundLevels[i] = 0;
            }
            animationFramesSoundLevels[i] = maxValue;
        }
    }


    /**
     * The absolute value is taken as an int, so -32768 becomes 32768 and is then clamped to 32767
     * before the narrowing cast.
     */
    public short getMaxValue(short[] array, int startPosition, int count) {
        int max = 0;
        int endPosition = startPosition + count;
        for (int i = startPosition; i < endPosition; i++) {
            int curVal = Math.abs(array[i]);
            if (max < curVal) {
                max = curVal;
            }
            if (max > Short.MAX_VALUE) {
                max = Short.MAX_VALUE;
            }
        }
        return (short) max;
    }

    /**
     * Every chunk must be as long as the first, because the buffer is sized as the first length
     * times the chunk count. An empty list throws on get(0).
     */
    public boolean playRecordedSamples(List<short[]> aVadSamples, PlaybackListener aPlaybackListener) {
        short[] buffer = new short[aVadSamples.get(0).length * aVadSamples.size()];
        int currentPos = 0;
        for (short[] samples : aVadSamples) {
            System.arraycopy(samples, 0, buffer, currentPos, samples.length);
            currentPos += samples.length;
        }
        return playRecordedSamples(buffer, aPlaybackListener, null);
    }

    /**
     * flush drops any queued data before stop. The listener is notified only when the track was
     * not already stopped, so stopping after onMarkerReached does not notify it twice.
     */
    public void stop() {
        if (mAudioTrack != null) {
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                mAudioTrack.flush();
                mAudioTrack.stop();
                if (playbackListener != null) {
                    playbackListener.onPlaybackFinished();
                }
            }
        }
    }


    /**
     * After the looper quits, no further position callbacks run. stop can throw
     * IllegalStateException on a track that never initialised, which is why that call is caught.
     */
    public void deInit() {
        mIsDestroyed = true;
        synchronized (this) {
            playbackUpdateHandler.getLooper().quit();
            if (mAudioTrack != null) {
                try {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "deInit: ", e);
                }
                mAudioTrack = null;
            }
            playbackListener = null;
            mAnimationEngine = null;
        }
    }

    @Override
    public void onMarkerReached(AudioTrack aAudioTrack) {
        Log.v(TAG, "onMarkerReached: end of record reached");
        aAudioTrack.stop();
        aAudioTrack.flush();
        if (playbackListener != null) {
            playbackListener.onPlaybackFinished();
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack aAudioTrack) {
        currentPosition++;
        Log.v(TAG, "onPeriodicNotification: currentPosition=%d", currentPosition * AUDIO_FRAMES_PER_ANIMATION_FRAME);
    }

    @Override
    public int getSoundLevel(int aMin, int aMax) {
        tempAudioTrack = mAudioTrack;
        if (tempAudioTrack == null) {
            Log.w(TAG, "getSoundLevel: audioTrack NULL");
        } else if (tempAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Log.w(TAG, "getSoundLevel: audioTrack NOT playing");
        } else {
            tempCurrentPosition = currentPosition;
            tempSoundLevels = animationFramesSoundLevels;
            Log.v(TAG, "getSoundLevel: currentPosition=%d", tempCurrentPosition * AUDIO_FRAMES_PER_ANIMATION_FRAME);
            if (tempSoundLevels == null) {
                Log.w(TAG, "getSoundLevel: animationFramesSoundLevels null");
            } else if (tempCurrentPosition >= tempSoundLevels.length) {
                Log.v(TAG, "getSoundLevel: end of animationFramesSoundLevels reached. Returning min");
            } else {
                short currentLevel = tempSoundLevels[tempCurrentPosition];
                Log.v(TAG, "getSoundLevel: currentLevel=%d", currentLevel);
                if (currentLevel > maxPcmLevel) {
                    aMin = aMax;
                } else {
                    int step = (aMax - aMin);
                    int pcmStep = maxPcmLevel / step;
                    int result = aMin + currentLevel / pcmStep;
                    Log.v(TAG, "getSoundLevel: result=%d", result);
                    aMin = result;
                }
            }
        }
        return aMin;
    }

    /**
     * getSoundLevel divides by maxPcmLevel / (aMax - aMin), so this value must be at least the
     * callers' range width. A lower value reaches aMax on quieter input.
     */
    public void setMaxLevel(int aValue) {
        maxPcmLevel = aValue;
    }

}
