/*
 * Records, for each animation, which feedback type has been sent. The records live in private
 * SharedPreferences named FeedbackStatus, keyed by animation name with the type string as the
 * value, and an optional listener hears of each successful write.
 */
package com.bridetro.talkingsmeshariki.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.ApplicationUtils;

public class FeedbackStatus {

    private static final String NAME  = "FeedbackStatus";
    private SharedPreferences mPreferences;
    private FeedbackStatusListener mListener;



    public interface FeedbackStatusListener{
        void onFeedbackSent(String animationName, String type);
    };

    public FeedbackStatus(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);

    }



    /**
     * commit() writes synchronously, and the listener runs only if it returns true. Saving again
     * for the same animation replaces the earlier type.
     */
    public boolean setFeedback(String animationName, String feedbackType){
        final boolean result = mPreferences.edit().putString(animationName, feedbackType).commit();
        if (result && mListener != null) {
            mListener.onFeedbackSent(animationName, feedbackType);
        }
        return result;
    }

    public boolean hasFeedback(String animationName) {
        // Any stored string counts, including an empty one.
        return mPreferences.getString(animationName, null) != null;
    }

    public FeedbackStatusListener getListener() {
        return mListener;
    }

    public void setListener(FeedbackStatusListener listener) {
        mListener = listener;
    }

    public void resetAll(ApplicationUtils applicationUtils) {
        // The stored records are cleared only in debuggable builds; otherwise nothing happens.
        if (applicationUtils.isDebuggable()) {
            mPreferences.edit().clear().commit();
        }
    }
}
