/*
 * Holds one statistics event: category, action, label and a long value. Both constructors check
 * the three strings, and toString formats them for logging.
 */
package com.bridetro.talkingsmeshariki.statistics;

import com.bridetro.talkingsmeshariki.util.StringUtils;

/**
 * Package-private and final, so only the statistics package creates it, and it cannot be
 * subclassed.
 */
final class StatisticEvent {

    /**
     * For example, category "Video", action "play", label "x" and value 12 format as "cat=Video,
     * action=play, label=x, optValue=12".
     */
    private static final String TO_STRING_FORMAT = "cat=%s, action=%s, label=%s, optValue=%d";

    private String mCategory;
    private String mAction;
    private String mLabel;
    private long mOptValue;

    /**
     * Checks run in the order category, action, label, and each throws IllegalArgumentException
     * when StringUtils.isEmpty reports that string as empty. Only the first failing field is
     * named.
     */
    public StatisticEvent(String category, String action, String label, long optValue) {
        if (StringUtils.isEmpty(category)) {
            throw new IllegalArgumentException("category can't be empty or null");
        }
        if (StringUtils.isEmpty(action)) {
            throw new IllegalArgumentException("action can't be empty or null");
        }
        if (StringUtils.isEmpty(label)) {
            throw new IllegalArgumentException("label can't be empty or null");
        }
        mCategory = category;
        mAction = action;
        mLabel = label;
        mOptValue = optValue;
    }
    
    /**
     * Repeats the same checks and sets optValue to 0.
     */
    public StatisticEvent(String category, String action, String label) {
        if (StringUtils.isEmpty(category)) {
            throw new IllegalArgumentException("category can't be empty or null");
        }
        if (StringUtils.isEmpty(action)) {
            throw new IllegalArgumentException("action can't be empty or null");
        }
        if (StringUtils.isEmpty(label)) {
            throw new IllegalArgumentException("label can't be empty or null");
        }
        mCategory = category;
        mAction = action;
        mLabel = label;
        mOptValue = 0;
    }
    
    @Override
    public String toString() {
        return String.format(TO_STRING_FORMAT, mCategory, mAction, mLabel, mOptValue);
    }

    public String getCategory() {
        return mCategory;
    }

    public String getAction() {
        return mAction;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getOptValue() {
        return mOptValue;
    }

    
    
}
