/*
 * Records what the character showed as a list of video fragments, each holding runs of frames
 * (FramesSet), an optional sound path and a speaking flag. logAnimation is called for each
 * displayed frame and, depending on LogMode, either extends the last fragment or starts a new one.
 * logSound and setSpeaking then mark whichever fragment is last, so they must follow the
 * logAnimation that opened it. When not recording, starting a new fragment discards all earlier
 * ones. getVideoFragments hands the live list to the video generator.
 */
package com.bridetro.talkingsmeshariki.video.log;

import com.bridetro.animation.FrameLogController;
import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.LinkedList;
import java.util.List;

public class FramesLog {

    private final static String TAG = FrameLogController.TAG;

    private LinkedList<VideoFragment> mFragments;

    /**
     * With no fragment yet, every mode creates one; otherwise APPEND and SPEEKING extend the last
     * fragment, NORMAL extends it only when its last FramesSet can be continued by this frame, and
     * FORCE_CREATE starts a new fragment.
     */
    public static enum LogMode {
        NORMAL, APPEND, SPEEKING, FORCE_CREATE
    }

    public FramesLog() {
        mFragments = new LinkedList<VideoFragment>();
    }

    /**
     * Sets the sound only if the last fragment has none, so the first sound logged for a fragment
     * wins and later ones are ignored; with no fragments the call does nothing. isRecording only
     * controls the verbose logging.
     */
    public void logSound(String soundPath, boolean isRecording) {
        if (!mFragments.isEmpty()) {
            VideoFragment lastFragment = mFragments.getLast();
            if (lastFragment.getSoundPath() != null) {
                if (isRecording) {
                    Log.v(TAG, "logSound: sound path already set");
                }
            } else {
                lastFragment.setSoundPath(soundPath);
                if (isRecording) {
                    // The fragment has a FramesSet here, because logAnimation appends one right
                    // after creating a fragment.
                    Log.v(TAG, "logSound: soundPath=%s, lastFrameSetItem.animationType=%s", soundPath,
                            mFragments.getLast().getFramesSets().getLast().getAnimationList()
                                    .getAnimationTypeName());
                }
            }
        }
    }

    public void setSpeaking(boolean speaking) {
        if (!mFragments.isEmpty()) {
            mFragments.getLast().setSpeaking(speaking);
        }
    }

    public void logAnimation(AnimationList animationList, List<AnimationLayer> animationLayers,
            int frameIndex, LogMode logMode, boolean isRecording) {
        // Rejects null lists and frame indices above the list's frame count.
        if (animationList == null || animationList.getCount() < frameIndex) {
            return;
        }

        VideoFragment lastFragment = mFragments.isEmpty() ? null : mFragments.getLast();
        VideoFragment fragment = null;
        if (lastFragment != null) {
            switch (logMode) {
                case APPEND:
                    fragment = lastFragment;
                    break;
                case NORMAL:
                    // Example: the last run is list X ending at frame 5; frame 6 or any higher
                    // frame of X continues it, while frame 3 of X or any frame of another list
                    // starts a new fragment.
                    FramesSet lastFramesSet = lastFragment.getFramesSets().getLast();
                    if (lastFramesSet.canBeAppendedBy(animationList, frameIndex)) {
                        fragment = lastFragment;
                        break;
                    }
                    break;
                case SPEEKING:
                    // Returns early since the frame always goes to the existing fragment.
                    lastFragment.appendFramesSet(animationList, animationLayers, frameIndex);
                    return;
                case FORCE_CREATE:
                    break;
            }
        }

        if (fragment == null) {
            Log.v(TAG, "logAnimation: adding new fragment");

            fragment = new VideoFragment();
            // Outside recording the new fragment replaces all others, so the log holds at most one
            // fragment then.
            if (!isRecording) {
                Log.v(TAG, "logAnimation: removing previous fragment");
                mFragments.clear();
            }
            mFragments.add(fragment);
        }
        fragment.appendFramesSet(animationList, animationLayers, frameIndex);
    }

    public VideoFragment getLastFragment() {
        return mFragments.isEmpty() ? null : mFragments.getLast();
    }

    public void logAnimation(AnimationList animationList, List<AnimationLayer> animationLayers,
            int frameIndex, boolean isRecording) {
        logAnimation(animationList, animationLayers, frameIndex, LogMode.NORMAL, isRecording);
    }

    public void clear() {
        mFragments.clear();
    }

    public void dump() {
        Log.d(TAG, "Fragments dump");
        for (VideoFragment fragment : mFragments) {
            Log.d(TAG, "    Fragment (sound file [%s], %d framesets, isSpeaking=%b)",
                    fragment.getSoundPath(), fragment.getFramesSets().size(), fragment.isSpeaking());
            for (FramesSet fs : fragment.getFramesSets()) {
                Log.d(TAG, "        FramesSet: %s", fs.dump());
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect this log.
     */
    public LinkedList<VideoFragment> getVideoFragments() {
        return mFragments;
    }

    public int getFramesCount() {
        int count = 0;
        if (mFragments != null) {
            for (VideoFragment videoFragment : mFragments) {
                
                int f = videoFragment.getFramesCount();
                
                // speaking fragments count only half of their frames
                if (videoFragment.isSpeaking()) {
                    // Integer division rounds down, e.g. 7 speaking frames count as 3.
                    f = f / 2;
                }
                count += f;
            }

        }
        return count;
    }

}
