/*
 * Plays a sound file from the app's external "sounds" directory and drives dance animations from
 * the player's status callbacks. The first PLAYING status makes the engine loop every code except
 * the last and registers this object for animation start events. A STOPPED or ERROR status after
 * the dance has begun plays the last code as the ending. STOPPED is ignored once an animation
 * start has been reported. When the engine reports an animation start before playback has ended,
 * the controller removes its listener and destroys the player.
 */
package com.bridetro.talkingsmeshariki.animation.auxanimation;

import android.content.Context;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.sounds.SoundFilePlayer;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MediaPlayerAnimationController implements SoundFilePlayer.OnStatusChangeListener,
        AuxAnimationController, AnimationEngine.OnAnimationStartListener
{
    private static final String TAG = MediaPlayerAnimationController.class.getSimpleName();

    private SoundFilePlayer soundFilePlayer;

    private Uri fileUrl;
    private File soundFile;

    private LinkedList<String> animationCodes;

    private boolean started;
    private boolean destroyed;

    /**
     * Once set, a STOPPED status no longer triggers the ending animation, although an ERROR status
     * still does.
     */
    private boolean mInterrupted = false;

    private AnimationEngine animationEngine;

    /**
     * Holds every code passed in and is returned by getDispatchedCodes(false).
     */
    private Set<String> mDispatchedCodes;

    public MediaPlayerAnimationController(Context applicationContext, AnimationEngine animationEngine,
                                          List<String> animationCodes, String soundFileName)
    {
        soundFilePlayer = new SoundFilePlayer(applicationContext);

        File soundsDir = applicationContext.getExternalFilesDir("sounds");
        soundFile = new File(soundsDir, soundFileName);

        // The file is checked before the URI is built, so a missing file fails construction before
        // any playback is attempted.
        if(!soundFile.exists() || !soundFile.isFile())
            throw new IllegalArgumentException(String.format("%s does not exist or NOT a file", soundFileName));

        fileUrl = Uri.parse("file://"+ soundFile.getAbsolutePath());

        if(animationEngine == null)
            throw new IllegalArgumentException("animationEngine can't be null");

        this.animationEngine = animationEngine;

        if(animationCodes == null || animationCodes.isEmpty())
            throw new IllegalArgumentException("animationCodes can't be null or empty");

        this.animationCodes = new LinkedList<String>(animationCodes);

        mDispatchedCodes = new HashSet<String>(animationCodes);

        InternalSoundPlayer.getInstance(applicationContext).addSound(soundFile);
    }

    @Override
    public boolean isFinished()
    {
        // Stays false until the first PLAYING status sets started, then turns true as soon as the
        // player stops playing.
        return !soundFilePlayer.isPlaying() && started;
    }

    @Override
    public void finish()
    {
        Log.v(TAG, "finish");

        animationEngine.removeOnAnimationStartListener(this);

        destroy();
    }

    @Override
    public void start()
    {
        Log.v(TAG, "start");

        soundFilePlayer.setOnStatusChangeListener(this);

        soundFilePlayer.start(fileUrl);

        // Clearing started here means the next PLAYING status begins the dance, even if the
        // controller was used before.
        started = false;
    }

    @Override
    public boolean hasAnimationType(String animationTypeName)
    {
        return animationCodes.contains(animationTypeName);
    }

    public void destroy()
    {
        Log.v(TAG, "destroy");

        // The flag makes repeated calls, such as finish followed by destroy, release the player
        // only once.
        if(!destroyed)
        {
            destroyed = true;

            soundFilePlayer.destroy();
        }
    }

    @Override
    public void onPlaybackStatus(SoundFilePlayer.PlayerStatus status, String url)
    {
        Log.v(TAG, "onPlaybackStatus: status=%s, url=%s", status, url);

        if(status == SoundFilePlayer.PlayerStatus.STATUS_PLAYING)
        {
            // Repeated PLAYING statuses do not restart the loop.
            if(started)
            {
                Log.v(TAG, "onPlaybackStatus: already playing");
            }
            else
            {
                startDanceAnimation();

                started = true;
            }
        }
        else if(status == SoundFilePlayer.PlayerStatus.STATUS_ERROR)
        {
            // check if dance animations was started
            if(started)
            {
                playLastDanceAnimations();
            }
        }
        else if(status == SoundFilePlayer.PlayerStatus.STATUS_STOPPED && !mInterrupted)
        {
            // check if dance animations was started
            if(started)
            {
                playLastDanceAnimations();
            }
        }
    }

    private void startDanceAnimation()
    {
        Log.v(TAG, "startDanceAnimation");

        LinkedList<String> repeatingAnimations = new LinkedList<String>(animationCodes);
        // For codes [a, b, c] the loop repeats a and b, and c is kept for the ending; with a
        // single code the repeating list is empty.
        repeatingAnimations.removeLast();

        // The listener is removed again in finish.
        animationEngine.addOnAnimationStartListener(this);

        animationEngine.interruptAndRepeat(repeatingAnimations);
    }

    private void playLastDanceAnimations()
    {
        Log.v(TAG, "playLastDanceAnimations");

        animationEngine.interrupt(animationCodes.getLast());
    }

    public String getSoundPath()
    {
        return soundFile.getAbsolutePath();
    }

    @Override
    public Set<String> getDispatchedCodes(boolean included)
    {
        // Returns null when included is true and the full code set otherwise.
        return included ? null : mDispatchedCodes;
    }

    @Override
    public void onAnimationStart()
    {
        Log.v(TAG, "onAnimationStart");

        // Set first so that any STOPPED status that follows no longer plays the ending code.
        mInterrupted = true;

        // Finishing only when playback is still running or has not yet begun stops the sound and
        // unregisters this listener.
        if(!isFinished())
            finish();
    }
}
