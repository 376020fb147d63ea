/*
 * Holds the named animation lists of one animation type and chooses which one to play.
 * getRandomAnimationList mostly returns the primary list. With a chance that grows after each call
 * that returns the primary, it instead plays one of the other lists, and it goes through all of
 * them without repeats before starting over.
 */
package com.bridetro.talkingsmeshariki.animation;

import com.bridetro.talkingsmeshariki.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Description: Wrapper class for animation list storage.
 *
 */
public class AnimationType extends PathProvider {

    /**
     * Animation list location.
     */
    public enum Location {
        assets, external
    }
    /**
     * Chance of playing a non-primary list, indexed by pickCount, the number of calls since the
     * last pick. Index 0 never picks and index 5 always does, so between two picks at least one
     * and at most five calls return the primary list.
     */
    private static final double[] probabilities = new double[] { 0.0, 0.2, 0.4, 0.6, 0.8, 1.0 };

    private final String name;
    private String mPrimaryList;
    private Map<String, AnimationList> animations = new HashMap<String, AnimationList>();
    private int pickCount;
    private int pickSize;
    private ArrayList<AnimationListHolder> pickList;

    public AnimationType(String name, PathProvider pathProvider, String primaryList) {
        super(pathProvider);
        this.name = name;
        mPrimaryList = primaryList;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addAnimationList(String animation, int count, File sound) {
        // The first list added becomes primary when no primaryList was given.
        if(StringUtils.isEmpty(mPrimaryList))
            mPrimaryList = animation;
        // A repeated name replaces the earlier list.
        animations.put(animation, new AnimationList(name, animation, count, this, sound));
    }

    public int getAnimationListSize() {
        return animations.size();
    }

    public AnimationList getPrimaryAnimationList() {
        return animations.get(mPrimaryList);
    }

    public AnimationList getRandomAnimationList() {
        // With at most one list the primary is always returned, and the call that builds or
        // rebuilds the pick list also returns the primary.
        String animationName = mPrimaryList;
        if(animations.size() > 1) {
            // create pick list if it's null
            if (pickList == null)
                createPickList();
            // create pick list again if empty
            else if (pickSize == 0)
                resetPickList();
            else if (happensWithProbability(probabilities[pickCount])) {
                // pickNumber(pickSize - 1) yields a value in 0..pickSize-1, a position among the
                // lists not yet played.
                int pickNumber = pickNumber(pickSize - 1);
                try {
                    animationName = pickAnimationListName(pickNumber);
                    pickSize--;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // On failure the pick list counts as used up and is rebuilt on the next call.
                    pickSize = 0;
                }
                pickCount = 0;

                if (pickSize == 0)
                    resetPickList();

            }
            else {
                pickCount++;
                if (pickCount >= probabilities.length)
                    pickCount = probabilities.length - 1;
            }
        }

        return animations.get(animationName);
    }

    private void createPickList() {
        pickList = new ArrayList<AnimationListHolder>();
        // Every non-primary name goes in, marked unplayed; HashMap key order is unspecified, so
        // the list order is too.
        for(String name : animations.keySet()) {
            if(!name.equals(mPrimaryList))
                pickList.add(new AnimationListHolder(name));
        }
        pickSize = pickList.size();
    }

    public void resetPickList() {
        pickList = null;
    }

    private String pickAnimationListName(int pickIndex) {
        int notPlayedIndex = 0;
        for (AnimationListHolder pickItem : pickList) {
            // Returns the pickIndex-th unplayed entry; with flags played, unplayed, unplayed and a
            // pickIndex of 1, it returns the third entry.
            if (notPlayedIndex == pickIndex && !pickItem.isPlayed()) {
                pickItem.setPlayed(true);
                return pickItem.getAnimationName();
            }
            if (!pickItem.isPlayed)
                notPlayedIndex++;
        }
        throw new IllegalArgumentException("Unable to get name by index");
    }

    private static boolean happensWithProbability(double p) {
        return Math.random() < p;
    }

    private static int pickNumber(int length) {
        // Scales Math.random to 0..999 and takes that modulo length+1; for a length of 2 the
        // result is 0, 1 or 2.
        return ((int) (Math.random() * 1000)) % (length + 1);
    }

    private static class AnimationListHolder {
        private String animationName;
        private boolean isPlayed;

        private AnimationListHolder(String animationName) {
            this.animationName = animationName;
            isPlayed = false;
        }

        private boolean isPlayed() {
            return isPlayed;
        }

        private void setPlayed(boolean isPlayed) {
            this.isPlayed = isPlayed;
        }

        private String getAnimationName() {
            return animationName;
        }
    }
}
