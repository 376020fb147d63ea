/*
 * Holds one stretch of the logged video: an ordered list of FramesSet runs, the sound that plays
 * with it and whether it was speaking. appendFramesSet either extends the last run or opens a new
 * one. The frame counts are summed over the runs, with inclusive ends. FramesLog builds these
 * fragments and GenerateVideoTask reads them in order.
 */
package com.bridetro.talkingsmeshariki.video.log;

import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;

import java.util.LinkedList;
import java.util.List;

public class VideoFragment {
    
    private boolean mIsSpeaking;
    private String mSoundPath;

    private LinkedList<FramesSet> mFramesSets;
    
    public VideoFragment() {
        mFramesSets = new LinkedList<FramesSet>();        
    }
    
    public void setSoundPath(String soundPath) {
        mSoundPath = soundPath;
    }
    
    public String getSoundPath() {
        return mSoundPath;
    }
    
    public LinkedList<FramesSet> getFramesSets() {
        return mFramesSets;
    }
    
    public FramesSet[] getFramesSetsArray() {
        // Gives a new array on each call; the FramesSet objects inside are shared, not copied.
        return mFramesSets.toArray(new FramesSet[] {});
    }
    
    public int getStartFrameIndex() {
        return mFramesSets.isEmpty() ? 0 : mFramesSets.getFirst().getStartFrameIndex();
    }
    
    public int getFramesCount() {
        int count = 0;
        for (FramesSet framesSet : mFramesSets) {
            // Ends are inclusive: a run 3..7 counts 5 frames.
            count += framesSet.getFinishFrameIndex() - framesSet.getStartFrameIndex() + 1;
        }
        return count;
    }
    
    public int getFullAnimationFramesCount() {
        int count = 0;
        for (FramesSet framesSet : mFramesSets) {
            // Adds each run's whole animation length, so a list used by two runs is counted twice.
            count += framesSet.getFullAnimationFramesCount();
        }
        return count;
    }
    
    public void appendFramesSet(AnimationList animationList, List<AnimationLayer> animationLayers, int frameIndex) {
        FramesSet fs = null;
        if (!mFramesSets.isEmpty()) {
            fs = mFramesSets.getLast();
            // A "speaking" animation never extends a run, so frames 4, 5, 6 of it give three
            // one-frame FramesSets.
            if (!fs.canBeAppendedBy(animationList, frameIndex) || animationList.getAnimationTypeName().equals("speaking")){
                fs = null;
            }
        }
        if (fs == null) {
            fs = new FramesSet(animationList, animationLayers, frameIndex);            
            mFramesSets.add(fs);
        }
        // A new run gets start = finish = frameIndex; an extended run moves its finish to
        // frameIndex.
        fs.setFinishFrameIndex(frameIndex);
    }

    public void setSpeaking(boolean speaking) {
        mIsSpeaking = speaking;        
    }
    
    public boolean isSpeaking() {
        return mIsSpeaking;
    }
    
    
}
