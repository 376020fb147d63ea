/*
 * Handles a downward swipe in one of two modes fixed at construction. Without freezed, start plays
 * the gesture's animation sequence and reports onStop at once. With freezed, start plays the
 * crouch code and arms a one-second timer. The jump code then plays on the first touch release,
 * but never before the timer has fired: a release during the timer only sets upEvent, and the
 * timer performs the jump.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.controllers;

import android.os.Handler;
import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;

/**
 * Controller for jump gesture.
 */
public class JumpController extends InteractivityController {
    private static final String CODE_JUMP = "37";
    private static final String CODE_DOWN = "36";
    private static final long TIMEOUT = 1000; // mills
    private static final String TAG = JumpController.class.getSimpleName();
    private String sequence;
    private boolean freezed;
    /**
     * Non-null only while the crouch timer is pending; processEvent uses it to tell an early
     * release from a late one.
     */
    private Runnable timeoutRunnable;
    /**
     * Records a release seen while the timer was pending, so that the timer jumps on its behalf.
     */
    private boolean upEvent;
    private Handler handler = new Handler();

    /**
     * @param engine  an AnimationEngine instance
     * @param freezed whether the character crouches first and jumps only after the touch is released
     */
    public JumpController(AnimationEngine engine, boolean freezed) {
        super(engine);
        sequence = getAnimationSequence();
        if (StringUtils.isEmpty(sequence)) {
            isActive = false;
        }
        this.freezed = freezed;
    }

    @Override
    public void start() {
        if (!freezed) {
            if (!StringUtils.isEmpty(sequence)) {
                engine.interruptSequence(sequence);
            }
            if (interactivityControllerEventsListener != null) {
                interactivityControllerEventsListener.onStop();
            }
        } else {
            engine.interrupt(CODE_DOWN, true);

            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that any release arriving after this point jumps directly.
                    timeoutRunnable = null;
                    if (upEvent) {
                        jump();
                    }
                }
            };

            handler.postDelayed(timeoutRunnable, TIMEOUT);
        }
    }

    @Override
    public void processEvent(MotionEvent ev) {
        Log.d(TAG, "processEvent: %s", ev.getAction() );
        // Only ACTION_UP matters. When freezed is false, timeoutRunnable is never set, so a
        // release here also reaches jump.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (timeoutRunnable == null) {
                jump();
            } else {
                upEvent = true;
            }
        }
    }

    @Override
    public Gesture.Type getType() {
        return Gesture.Type.SWIPE_DOWN;
    }

    private void jump() {
        engine.interrupt(CODE_JUMP);
        if (interactivityControllerEventsListener != null) {
            interactivityControllerEventsListener.onStop();
        }
    }
}
