/*
 * Holds one toolbar entry: its sequence id, icon resource and a single state value. The state is
 * one of four constants compared by equality, and the lock, new and available queries are derived
 * from it, with LOCK_NEW counting as locked.
 */
package com.bridetro.talkingsmeshariki.animation.auxanimation;

/**
 * Данные, относящиеся к одной вспом. анимации на тулбаре
 */
public class AuxAnimationUnit {

    public static final int UNLOCK = 0x00000001;
    public static final int LOCK = 0x00000004;
    public static final int COMING_SOON = 0x00000008;

    public static final int LOCK_NEW = 0x00000002;

    private String mSequenceId;
    private int mIconResourceId;
    private int mState;

    public AuxAnimationUnit(String seqId, int resourceId, int state) {
        this.mSequenceId = seqId;
        this.mIconResourceId = resourceId;
        this.mState = state;
    }

    public boolean isLock() {
        return (mState == LOCK) || (mState == LOCK_NEW);
    }

    public boolean isComingSoon() {
        return mState == COMING_SOON;
    }

    public boolean isNew() {
        return mState == LOCK_NEW;
    }

    public boolean isAvailable() {
        return mState == UNLOCK;
    }

    /**
     * Only two moves are possible: UNLOCK replaces any state, and LOCK turns LOCK_NEW into plain
     * LOCK. Every other request leaves the state unchanged, such as LOCK on an unlocked unit, or
     * LOCK_NEW and COMING_SOON on anything.
     */
    public void setStatus(int state) {
        if (this.mState == LOCK) {
            if (state == UNLOCK) {
                this.mState = UNLOCK;
            }
        }

        if (this.mState == LOCK_NEW) {
            if (state == LOCK) {
                this.mState = LOCK;
            }
        }

        if (state == UNLOCK) {
            mState = UNLOCK;
        }
    }

    public int getState() {
        return mState;
    }

    public String sequenceId() {
        return mSequenceId;
    }

    public int getIconId() {
        return mIconResourceId;
    }
}
