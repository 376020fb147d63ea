/*
 * Makes the character leave on a right swipe and brings it back later, either after a random delay
 * or when the user recalls it. start plays the go-away code, then schedules two callbacks on one
 * Handler: one opens the recall window after TIMEOUT, the other plays the return code and reports
 * onStop to the listener. pause, resume and processEvent all post the same returnRunnable, so
 * every path back ends in the same return animation and stop notification.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.controllers;

import android.os.Handler;
import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;

import java.util.Random;

/**
 * Controller for go away gesture.
 */
public class GoAwayController extends InteractivityController {
    private static final String CODE_GO_AWAY = "41";
    private static final String CODE_RETURN = "42";
    private static final long TIMEOUT = 2000; // mills
    private static final String TAG = GoAwayController.class.getSimpleName();

    private Handler handler = new Handler();
    /**
     * Stays false for the first TIMEOUT milliseconds after start, so touches that arrive while the
     * character is still leaving are ignored.
     */
    private boolean handleEventFlag = false;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handleEventFlag = true;
        }
    };

    private final Runnable returnRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Character is returning");
            // interrupting gone-away animation
            engine.interrupt(CODE_RETURN);
            if (interactivityControllerEventsListener != null) {
                interactivityControllerEventsListener.onStop();
            }
        }
    };

    public GoAwayController(AnimationEngine engine) {
        super(engine);
        String sequence = getAnimationSequence();
        if (StringUtils.isEmpty(sequence)) {
            isActive = false;
        }
    }

    @Override
    public void start() {
        // Reset so that a second start does not accept a recall left open by the previous run.
        handleEventFlag = false;
        // interrupting main animation of the character
        engine.interrupt(CODE_GO_AWAY, true);
        // delay character comeback for 3-9 seconds
        long delay = (3 + new Random(System.currentTimeMillis()).nextInt(7)) * 1000;
        Log.d(TAG, "Delaying to %s milliseconds", delay);

        handler.postDelayed(timeoutRunnable, TIMEOUT);
        handler.postDelayed(returnRunnable, delay);
    }

    @Override
    public void pause() {
        // Removing the pending callback before posting keeps the return from running a second time
        // when the random delay expires later.
        handler.removeCallbacks(returnRunnable);
        handler.post(returnRunnable);
    }

    @Override
    public void resume() {
        handler.post(returnRunnable);
    }

    @Override
    public void processEvent(MotionEvent ev) {
        if (handleEventFlag) {
            // recall the character
            handler.removeCallbacks(returnRunnable);
            handler.post(returnRunnable);
        } else {
            Log.d(TAG, "Events are not processing now");
        }
    }

    @Override
    public Gesture.Type getType() {
        return Gesture.Type.SWIPE_RIGHT;
    }
}
