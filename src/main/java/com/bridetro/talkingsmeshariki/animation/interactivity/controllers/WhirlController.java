/*
 * Spins the character on a left swipe and keeps it spinning while the user keeps flinging left.
 * start plays the gesture's sequence. Each fling that travels far enough while the whirl-start or
 * whirl code is current passes another whirl code to engine.addFirst. The controller listens for
 * animation starts from construction onward; on the first start seen once a listener is set, it
 * unregisters and reports onStop.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.controllers;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class WhirlController extends InteractivityController implements AnimationEngine.OnAnimationStartListener {
    private static final String CODE_WHIRL_END = "40";
    private static final String CODE_WHIRL = "39";
    private static final String CODE_WHIRL_START = "38";
    private final int minDistance;
    private GestureDetector gestureDetector;
    private String sequence;
    /**
     * Holds only the whirl-end code; getDispatchedCodes returns it when enabled is true and null
     * otherwise.
     */
    private Set<String> dispatchedCodes;

    public WhirlController(AnimationEngine engine, int minDistance) {
        super(engine);
        this.minDistance = minDistance;
        gestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        boolean result = false;
                        // Only leftward motion counts. Starting at x = 500 and ending at 300 is a
                        // distance of 200, which passes a minDistance of 150. The fling is
                        // reported as consumed even when no whirl code is added.
                        if (e1.getX() - e2.getX() > WhirlController.this.minDistance) {
                            String currentCode = WhirlController.this.engine.getCurrentCode();
                            if (currentCode.equals(CODE_WHIRL_START) || currentCode.equals(CODE_WHIRL)) {
                                WhirlController.this.engine.addFirst(CODE_WHIRL);
                            }
                            result = true;
                        }

                        return result;
                    }
                }
        );
        dispatchedCodes = new HashSet<String>();
        dispatchedCodes.add(CODE_WHIRL_END);
        engine.addOnAnimationStartListener(this);
        sequence = getAnimationSequence();
        if (StringUtils.isEmpty(sequence)){
            isActive = false;
        }
    }

    @Override
    public void start() {
        if (!StringUtils.isEmpty(sequence)) {
            engine.interruptSequence(sequence);
        }
    }

    @Override
    public void processEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public Set<String> getDispatchedCodes(boolean enabled) {
        return enabled ? dispatchedCodes : null;
    }

    @Override
    public void onAnimationStart() {
        // Without a listener the controller stays registered, so the next animation start checks
        // again.
        if (this.interactivityControllerEventsListener != null) {
            engine.removeOnAnimationStartListener(this);
            interactivityControllerEventsListener.onStop();
        }
    }


    @Override
    public Gesture.Type getType() {
        return Gesture.Type.SWIPE_LEFT;
    }
}
