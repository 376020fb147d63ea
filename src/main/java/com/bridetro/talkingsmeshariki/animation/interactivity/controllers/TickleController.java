/*
 * Plays the tickle animation for the touched cell and finishes at once, like a tap, with no
 * follow-up touch handling.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.controllers;

import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.util.StringUtils;

public class TickleController extends InteractivityController {
    private String code;

    public TickleController(AnimationEngine engine, int x, int y) {
        super(engine);
        code = getAnimationCode(x, y);
        String currentCode = engine.getCurrentAnimationTypeName();
        if (StringUtils.isEmpty(code)) {
            this.isActive = false;
        }
        // Also inactive when the engine's current animation type name equals this code. For
        // example, tickling the spot whose animation is already playing leaves the controller
        // disabled.
        if (isActive && currentCode != null && currentCode.equals(code)) {
            this.isActive = false;
        }
    }

    @Override
    public void start() {
        if (!StringUtils.isEmpty(code)) {
            engine.interrupt(code);
        }
        if (interactivityControllerEventsListener != null) {
            interactivityControllerEventsListener.onStop();
        }
    }

    @Override
    public void processEvent(MotionEvent ev) {
        // do nothing
    }

    @Override
    public Gesture.Type getType() {
        return Gesture.Type.TICKLE;
    }
}
