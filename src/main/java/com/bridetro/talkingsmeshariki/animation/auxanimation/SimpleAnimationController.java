/*
 * Hands one whole sequence string to the engine's interruptSequence when started and keeps no
 * state of its own. It reports itself finished at every call, and finish only logs. Since
 * hasAnimationType always returns false, no animation type ever matches this controller.
 */
package com.bridetro.talkingsmeshariki.animation.auxanimation;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.util.Log;

public class SimpleAnimationController implements AuxAnimationController {

    private static final String TAG = SimpleAnimationController.class.getSimpleName();

    private String mAnimationSequence;
    private AnimationEngine mAnimationEngine;

    public SimpleAnimationController(AnimationEngine  animationEngine,  String animationsSequence) {
        mAnimationEngine = animationEngine;
        mAnimationSequence = animationsSequence;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void finish() { Log.v(TAG, "finish");}

    @Override
    public void start() {
        Log.v(TAG, "start");
        // The sequence string is passed to the engine unchanged, and the engine decides how to
        // play it.
        mAnimationEngine.interruptSequence(mAnimationSequence);
    }

    @Override
    public boolean hasAnimationType(String animationTypeName) {
        // SimpleAnimationController never cancel active aux animation
        return false;
    }

}
