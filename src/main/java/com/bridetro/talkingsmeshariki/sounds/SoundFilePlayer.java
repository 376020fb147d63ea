/*
 * Plays one audio file at a time through a single reused MediaPlayer and reports status changes to
 * an optional listener. start() first resets the player through stop(), then sets the new data
 * source and calls prepareAsync. onPrepared requests audio focus, starts playback and reports
 * PLAYING. Completion leads to STOPPED, and preparation or playback errors lead to ERROR. Focus
 * loss pauses and focus gain restarts the same player. destroy() stops and releases the player, so
 * it must be the last call on an instance.
 */
package com.bridetro.talkingsmeshariki.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.util.Log;

public class SoundFilePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Three states. toString gives the lowercase word, so STATUS_PLAYING prints as "playing".
     */
    public enum PlayerStatus {
        STATUS_STOPPED("stopped"),
        STATUS_PLAYING("playing"),
        STATUS_ERROR("error");

        private String value;

        PlayerStatus(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Receives the new status together with the url of the most recent start() call. The url is
     * null if no start() has yet set it.
     */
    public interface OnStatusChangeListener {
        void onPlaybackStatus(PlayerStatus status, String url);
    }

    private static final String TAG = SoundFilePlayer.class.getSimpleName();

    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * One player is used for every file; reset() returns it to idle between files.
     */
    private MediaPlayer player;
    private String url;
    /**
     * Starts as STOPPED, so the stop() inside the first start() sends no notification.
     */
    private PlayerStatus status = PlayerStatus.STATUS_STOPPED;
    private Context context;
    private OnStatusChangeListener listener;
    private AudioManager audioManager;

    public SoundFilePlayer (Context context) {
        this.context = context.getApplicationContext();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(STREAM_TYPE);
        // Every player callback goes to this object, which ties the MediaPlayer events to the
        // status field.
        player.setOnCompletionListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion");
        // Completion goes through stop(), which resets the player and reports STOPPED.
        stop();
    }

    private AudioManager getAudioManager () {
        // Fetched lazily; the first use is in onPrepared.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public void destroy() {
        // stop() runs before release, so a listener still hears STOPPED if playback was active.
        stop();
        player.release();
        Log.d(TAG, "MediaPlayerService destroy()");
    }

    public void start(Uri fileUri) {
        try {
            // Resetting puts the player back in the idle state that setDataSource needs. A failure
            // here is only logged, so the new file is still tried.
            stop();
        }
        catch (Exception ex) {
            Log.w(TAG, "start: ", ex);
        }
        try {
            // url is set before setDataSource, so an error report carries the new file's url.
            url = fileUri.toString();
            player.setDataSource(context, fileUri);
            Log.d(TAG, "preparing to play %s", url);
            // Returns at once; playback begins later in onPrepared.
            player.prepareAsync();
        }
        catch (Exception ex) {
            Log.w(TAG, "start: ", ex);
            // Any failure in the steps above resets the player and reports ERROR.
            onError();
        }
    }

    private void onError() {
        Log.w(TAG, "error occured while preparing");
        player.reset();
        status = PlayerStatus.STATUS_ERROR;
        onStatusChanged();
    }

    private void stop() {
        if (player.isPlaying()) {
            player.stop();
            Log.d(TAG, "player stopped");
        }
        else {
            Log.w(TAG, "player is not playing");
        }
        player.reset();
        // Only a real change is reported, so repeated stop() calls send no duplicate STOPPED
        // events.
        if (status != PlayerStatus.STATUS_STOPPED) {
            status = PlayerStatus.STATUS_STOPPED;
            onStatusChanged();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "successfully prepared, starting to play");
        // The focus result is only logged; playback starts whatever the request returns.
        int result = getAudioManager().requestAudioFocus(this, STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        Log.i(TAG, "audio focus request result: %d", result);
        mp.start();
        status = PlayerStatus.STATUS_PLAYING;
        onStatusChanged();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "error: %d, %d", what, extra);
        status = PlayerStatus.STATUS_ERROR;
        onStatusChanged();
        // Returning false makes MediaPlayer also call onCompletion. That runs stop(), so listeners
        // see ERROR and then STOPPED.
        return false;
    }

    public PlayerStatus getPlaybackStatus () {
        return status;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    private void onStatusChanged() {
        if (listener != null) {
            listener.onPlaybackStatus(status, url);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "onAudioFocusChange: %d", focusChange);
        switch (focusChange) {
        case  AudioManager.AUDIOFOCUS_LOSS: case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            try {
                // Focus loss pauses but leaves status as PLAYING. Any focus change not listed in
                // the cases does nothing.
                if (status == PlayerStatus.STATUS_PLAYING && player.isPlaying()) {
                    player.pause();
                    Log.d(TAG, "audio focus lost, stopping playback");
                }
            }
            catch (IllegalStateException ex) {
                Log.w(TAG, "trying to pause playback but it wasn't playing");
            }
            break;
        case AudioManager.AUDIOFOCUS_GAIN: case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            try {
                // Called on any focus gain. An IllegalStateException from a player that cannot
                // start is caught and logged.
                player.start();
                Log.d(TAG, "audio focus gained, resuming playback");
            }
            catch (IllegalStateException ex) {
                Log.w(TAG, "trying to resume playback but it wasn't paused");
            }
            break;
        }
    }

    /**
     * Reads the status, not the player, so it still returns true while the player is paused after
     * a focus loss.
     */
    public boolean isPlaying () {
        return status == PlayerStatus.STATUS_PLAYING;
    }

}
