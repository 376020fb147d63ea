/*
 * Contract for a social network that can authorise a user, post a feedback message and release its
 * session, reporting the outcome of authorisation through FeedbackAuthorizeListener.
 */
package com.bridetro.talkingsmeshariki.feedback;

import android.app.Activity;
import android.content.Context;

public interface FeedbackHandler {

    public interface FeedbackAuthorizeListener {
        public void onAuthorizeComplete();

        public void onAuthorizeCancel();

        public void onAuthorizeError();
    }


    public void authorise(Activity activity, FeedbackAuthorizeListener listener);


    /**
     * Called after authorisation completes; returns whether the post succeeded.
     */
    public boolean postFeedBack(String message);

    public String getTitle(Context context);

    public void destroy(Activity activity);
}
