/*
 * Callbacks that pass the animation list, the current frame number and the layers, one for regular
 * frames and one for cyclic animation frames.
 */
package com.bridetro.talkingsmeshariki.animation;

import java.util.List;

public interface OnFrameChangedListener {
    void onFrameChanged(AnimationList animation, int currentFrameNumber,
            List<AnimationLayer> animationLayers);

    void onCyclicAnimationFrameChanged(AnimationList animation, int currentFrameNumber,
            List<AnimationLayer> animationLayers);
}
