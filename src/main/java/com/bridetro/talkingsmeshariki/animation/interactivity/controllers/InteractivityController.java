/*
 * Base for gesture controllers that turn a recognised gesture into an AnimationEngine call. A
 * subclass constructor looks up an animation code or sequence through the helpers here and clears
 * isActive when nothing playable is found. start then plays the animation, and processEvent
 * handles follow-up touches. Completion is reported through the optional listener's onStop.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.controllers;

import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Region;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.Map;

public abstract class InteractivityController {
    private static final String TAG = InteractivityController.class.getSimpleName();

    public static interface InteractivityControllerEventsListener {
        public void onStop();
    }

    protected final AnimationEngine engine;
    protected InteractivityControllerEventsListener interactivityControllerEventsListener;
    /**
     * Starts true; subclass constructors clear it when no playable code or sequence exists for
     * their gesture.
     */
    protected boolean isActive;

    public InteractivityController(AnimationEngine engine) {
        this.engine = engine;
        this.isActive = true;
    }

    public void setInteractivityControllerEventsListener(InteractivityControllerEventsListener interactivityControllerEventsListener) {
        this.interactivityControllerEventsListener = interactivityControllerEventsListener;
    }

    public abstract void start();

    public abstract Gesture.Type getType();

    public abstract void processEvent(MotionEvent event);

    public void pause() {
    }

    public void resume() {
    }

    public boolean isActive() {
        return isActive;
    }

    protected String getAnimationCode() {
        // Looks up the code registered for this gesture under the region name "all", regardless of
        // where the screen was touched.
        return getAnimationCode("all");
    }

    protected String getAnimationCode(int x, int y) {
        String result = null;
        Map<Integer, Region> regions = engine.getRegions();
        if (regions != null) {
            // Regions are keyed by cell as x + 10 * y, so x = 3, y = 2 looks up key 23; an unknown
            // cell yields null.
            Region region = regions.get(x + 10 * y);

            if (region != null) {
                result = getAnimationCode(region.getName());
            }
        }

        return result;
    }

    protected String getAnimationCode(String region) {
        String result = null;
        Map<Gesture.Type, Gesture> gestures = engine.getGestures();
        if (gestures != null) {
            Gesture g = gestures.get(getType());
            if (g != null) {
                result = g.getAnimationCode(region);
                // A code is returned only if the engine can play it. A missing gesture, a null
                // code or an unplayable code all give null, and the last two also log a warning.
                if (result != null && engine.hasAnimationToPlay(result)) {
                    return result;
                } else {
                    Log.w(TAG, "animation engine has no animation code -  " + result);
                }
            }
        }
        return null;
    }

    protected String getAnimationSequence() {
        String result = null;

        Map<Gesture.Type, Gesture> gestures = engine.getGestures();
        Map<Integer, Region> regions = engine.getRegions();

        // Unlike the code lookups, a sequence also requires the region map to exist, even though
        // only the gesture's "all" entry is read.
        if (gestures != null && regions != null) {
            Gesture g = gestures.get(getType());
            if (g != null) {
                result = g.getAnimationSequence("all");
                if (result != null && engine.hasAnimationSequenceToPlay(result)) {
                    return result;
                } else {
                    Log.w(TAG, "animation engine has no animation sequence -  " + result);
                }
            }
        }

        return null;
    }
}
