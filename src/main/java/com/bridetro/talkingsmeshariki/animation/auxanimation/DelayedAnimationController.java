/*
 * Launches a private copy of a list of animation codes one at a time through the engine, 3000 ms
 * apart, using an Android Handler for the timing. start creates the handler and launches the first
 * code at once. Each launch removes the head of the queue, and while more codes remain it posts
 * the same runnable again with a delay. pause and finish remove the pending runnable and resume
 * posts it again, so start must run before any of them because it creates the handler.
 */
package com.bridetro.talkingsmeshariki.animation.auxanimation;

import android.os.Handler;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.LinkedList;
import java.util.List;

public class DelayedAnimationController implements AuxAnimationController
{
    private static final String TAG = DelayedAnimationController.class.getSimpleName();

    private LinkedList<String> animationCodes;
    private AnimationEngine animationEngine;

    private Handler handler;
    private boolean isFinished;

    private Runnable NEXT_ANIMATION_LAUNCH_RUNNABLE = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "run: animationCodes.size=%d", animationCodes.size());
            launchNextAnimation();
        }
    };

    public DelayedAnimationController(AnimationEngine animationEngine, List<String> animationCodes)
    {
        if(animationEngine == null)
            throw new IllegalArgumentException("animationEngine null");

        this.animationEngine = animationEngine;

        if(animationCodes == null || animationCodes.size() == 0)
            throw new IllegalArgumentException("animationCodes can't be null or empty");

        // The list is copied because codes are removed from it as they launch, which leaves the
        // caller's list unchanged.
        this.animationCodes = new LinkedList<String>(animationCodes);
    }

    @Override
    public void start()
    {
        Log.v(TAG, "start");

        // A Handler built without arguments is bound to the Looper of the thread that calls start,
        // so every delayed launch runs on that thread.
        handler = new Handler();

        launchNextAnimation();
    }

    @Override
    public boolean hasAnimationType(String animationTypeName)
    {
        // Launched codes have already been removed, so only codes still waiting match, and once
        // the last one has launched nothing matches.
        return animationCodes.contains(animationTypeName);
    }

    public void pause()
    {
        handler.removeCallbacks(NEXT_ANIMATION_LAUNCH_RUNNABLE);
    }

    public void resume()
    {
        // The next animation starts at once instead of after the remaining delay, so resuming cuts
        // the 3000 ms wait short. Once the last animation was launched there is none to start.
        if(!isFinished)
            handler.post(NEXT_ANIMATION_LAUNCH_RUNNABLE);
    }

    private void launchNextAnimation()
    {
        // For codes [a, b, c], a and b are each launched with the true flag and schedule the next
        // launch, while c is launched alone and marks the controller finished without scheduling
        // anything.
        if(animationCodes.size() == 1)
        {
            Log.v(TAG, "launchNextAnimation: this is last animation in sequence");

            animationEngine.interrupt(animationCodes.removeFirst());

            isFinished = true;
        }
        else
        {
            animationEngine.interrupt(animationCodes.removeFirst(), true);

            // This fixed delay is the gap between launches in the sequence.
            handler.postDelayed(NEXT_ANIMATION_LAUNCH_RUNNABLE, 3000);
        }
    }

    @Override
    public boolean isFinished()
    {
        return isFinished;
    }

    @Override
    public void finish()
    {
        Log.v(TAG, "finish");

        handler.removeCallbacks(NEXT_ANIMATION_LAUNCH_RUNNABLE);
    }
}
