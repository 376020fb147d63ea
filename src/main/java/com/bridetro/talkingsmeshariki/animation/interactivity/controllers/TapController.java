/*
 * Plays the animation tied to the touched screen cell. The code is resolved once in the
 * constructor from x and y, and the controller turns inactive when no playable code exists. start
 * plays the code and reports onStop at once, so later touch events are not used.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.controllers;

import android.util.Log;
import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.util.StringUtils;

/**
 * Controller to handle touch event.
 * The animation played depends on the gesture region (where the screen was touched).
 */
public class TapController extends InteractivityController {
    private static final String TAG = TapController.class.getSimpleName();
    private String code;

    public TapController(AnimationEngine engine, int x, int y) {
        super(engine);
        Log.d(TAG, "Gesture = " + Gesture.Type.TOUCH + ", x = " + x + ", y = " + y);
        code = getAnimationCode(x, y);
        if (StringUtils.isEmpty(code)) {
            isActive = false;
        }
    }

    @Override
    public void start() {
        // Even without a code, the listener is still told that the controller stopped.
        if (!StringUtils.isEmpty(code)) {
            engine.interrupt(code);
        }
        if (interactivityControllerEventsListener != null) {
            interactivityControllerEventsListener.onStop();
        }
    }

    @Override
    public Gesture.Type getType() {
        return Gesture.Type.TOUCH;
    }

    public String getAnimationType() {
        return code;
    }

    @Override
    public void processEvent(MotionEvent ev) {
    }

}
