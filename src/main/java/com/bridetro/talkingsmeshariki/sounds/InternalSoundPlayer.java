package com.bridetro.talkingsmeshariki.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Process-wide player backed by a single-stream SoundPool, so each play call replaces whatever
 * sound is currently audible.
 */
public class InternalSoundPlayer {

    private static final String TAG = InternalSoundPlayer.class.getSimpleName();
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * One stream means starting a new sound cuts off the previous one rather than mixing.
     */
    private static final int MAX_STREAMS = 1;
    //stream id for stop support
    private int currentStreamId = -1;
    //sound pool used for playback
    private final SoundPool mSoundPool = new SoundPool(MAX_STREAMS, STREAM_TYPE, 0);
    //sound name => sound id mapping
    private final HashMap<String, Integer> mSoundMap = new HashMap<String, Integer>();
    /**
     * Pool id of the last sound played; the stop path uses currentStreamId instead.
     */
    private int mCurrentSoundId;
    private final AudioManager mAudioManager;
    //instance
    private static InternalSoundPlayer mInstance;

    /**
     * Double-checked lazy creation; only the first caller's context is kept, so later contexts are
     * ignored.
     */
    public static InternalSoundPlayer getInstance(Context applicationContext) {
        if (mInstance == null) {
            synchronized (InternalSoundPlayer.class) {
                if (mInstance == null) {
                    mInstance = new InternalSoundPlayer(applicationContext);
                }
            }
        }
        return mInstance;
    }

    /**
     * Constructor
     */
    private InternalSoundPlayer(Context context) {
        // May be null if the service is unavailable; play only logs that case and still
        // dereferences it.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Start playback
     * @param sound sound to play
     */
    public void play(String sound) {
        if (mAudioManager == null) {
            Log.w(TAG, "audio manager not initialized");
        }
        // Sounds are keyed by file name without directory, as stored by addSound.
        if (!mSoundMap.containsKey(sound)) {
            Log.w(TAG, "%s sound not found", sound);
        }
        else {
            mCurrentSoundId = mSoundMap.get(sound);
            float volume = mAudioManager.getStreamVolume(STREAM_TYPE);
            float maxVolume = mAudioManager.getStreamMaxVolume(STREAM_TYPE);
            // Scales the stream's system volume into the 0..1 range SoundPool expects, e.g. 7 of
            // 15 gives about 0.47.
            volume = volume / maxVolume;
            // Priority 1, no loop (0), normal rate (1.0).
            currentStreamId = mSoundPool.play(mCurrentSoundId, volume, volume, 1, 0, 1.0f);
            Log.i(TAG, "playing sound %s (%d)", sound, mCurrentSoundId);
        }
    }

    /**
     * Stop playback
     */
    public void stop() {
        if (currentStreamId != -1) {
            mSoundPool.stop(currentStreamId);
            currentStreamId = -1;
        }
    }

    /**
     * Pause all active streams
     */
    public void pause() {
        mSoundPool.autoPause();
    }

    /**
     * Resume playback if it was paused
     */
    public void resume() {
        mSoundPool.autoResume();
    }

    /**
     * Release application resources
     */
    public void destroy() {
        // After release the pool cannot be reused, and since the singleton instance is kept, later
        // calls reach a released pool.
        mSoundMap.clear();
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }

    /**
     * Add sound to the list by its file.
     * If sound file doesn't exist, return value will be false as well as if sound already in the list.
     * @param soundFile the sound file
     * @return true if file was added, false otherwise
     */
    public boolean addSound(File soundFile) { //TODO: load known sounds first?
        boolean result = false;
        if (!soundFile.exists()) {
            Log.w(TAG, "addSound: %s does NOT exist", soundFile.getName());
        }
        else {
            // Duplicate names are rejected even if the path differs, because only the name is the
            // key.
            if (!mSoundMap.containsKey(soundFile.getName())) {
                // Loading is asynchronous; playing right after adding may be silent until loading
                // finishes.
                int soundId = mSoundPool.load(soundFile.getAbsolutePath(), MAX_STREAMS);
                Log.i(TAG, "Adding sound sound [%s] (%d)", soundFile.getAbsolutePath(), soundId);
                mSoundMap.put(soundFile.getName(), soundId);
                result = true;
            }
        }
        return result;
    }

    /**
     * Unknown names are only logged, so unloading twice is harmless.
     */
    public void unload(File soundFile) {
        String filename = soundFile.getName();
        Log.v(TAG, "unload: %s", filename);
        if (!mSoundMap.containsKey(filename)) {
            Log.w(TAG, "unload: unknown file %s. No need to unload", filename);
        }
        else {
            int id = mSoundMap.get(filename);
            mSoundMap.remove(filename);
            mSoundPool.unload(id);
        }
    }

    public boolean hasSound(String soundName) {
        return mSoundMap.containsKey(soundName);
    }
    
}
