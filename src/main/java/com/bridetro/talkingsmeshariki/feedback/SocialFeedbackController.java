/*
 * Lets the user leave feedback for an animation on Facebook, VK or Google Play, and records each
 * success in FeedbackStatus and StatisticsManager. The Google Play path opens the store at once
 * and counts as done as soon as the store activity starts. The social paths pass through the form,
 * authorisation and a background post, and mMessage, mAnimationName and mFeedbackType carry data
 * between those callbacks. Every path that reaches a result or a cancellation ends in destroy().
 */
package com.bridetro.talkingsmeshariki.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.dialog.IndeterminateProgressDialogFactory;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.utils.ConnectivityHelper;

/**
 * Runs one feedback flow per postFeedback call: form, then authorisation, then a background post,
 * then destroy(). destroy() drops only the handler; the next postFeedback makes a fresh one, so
 * the controller can be used again.
 */
public class SocialFeedbackController implements FeedbackHandler.FeedbackAuthorizeListener,
        SendFeedbackFormFactory.SendFeedbackFormListener  {
    private static final String TAG = SocialFeedbackController.class.getSimpleName();
    private static final String GOOGLE_PLAY_URL_FORMAT_STRING = "market://details?id=%s";

    private String mMessage;
    private Activity mActivity;
    private FeedbackHandler mFeedbackHandler;
    private FeedbackType mFeedbackType;
    private String mAnimationName;
    private FeedbackStatus mFeedbackStatus;
    private StatisticsManager mStatisticsManager;


    /**
     * The string values are what get stored in FeedbackStatus and sent to statistics.
     */
    public static enum FeedbackType {
        FACEBOOK("facebook"),
        VK("vkontakte"),
        MARKET("playmarket");

        private String mValue;

        private FeedbackType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Matching ignores case, so "Facebook" gives FACEBOOK; an unknown value throws instead of
         * returning null.
         */
        public static final FeedbackType fromString(String value) {
            final FeedbackType[] values = values();
            for (final FeedbackType type : values) {
                if (type.getValue().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown value " + value);
        }
    }

    public SocialFeedbackController(Activity activity, StatisticsManager statisticsManager) {
        mActivity = activity;
        mFeedbackStatus = new FeedbackStatus(activity.getApplicationContext());
        mStatisticsManager = statisticsManager;
    }

    public void postFeedback(final String animationName, final FeedbackType feedbackType) {
        switch (feedbackType) {
            case FACEBOOK:
                // The message is null here; the real text reaches the sender later through
                // postFeedBack().
                mFeedbackHandler = new FbFeedSender(null, mActivity);
                break;
            case VK:
                mFeedbackHandler = new VkontakteFeedbackHandler(mActivity.getPackageName());
                break;
            case MARKET:
                // MARKET creates no handler, and the check below skips the form for it.
                launchGooglePlay(animationName);
                break;
        }

        if (feedbackType == FeedbackType.FACEBOOK || feedbackType == FeedbackType.VK) {
            // These fields are set only for the social types; the MARKET path passes the animation
            // name directly.
            mAnimationName = animationName;
            mFeedbackType = feedbackType;
            final Dialog dialog = SendFeedbackFormFactory.getDialog(mActivity,mFeedbackHandler.getTitle(mActivity), this);
            dialog.show();
        }

    }


    // from feedback listener interface
    @Override
    public void onAuthorizeComplete() {
        Log.v(TAG, "onAuthorizeComplete");
        // Sends the text saved by onSend, because authorisation callbacks carry no message.
        sendFeedback(mMessage);
    }

    @Override
    public void onAuthorizeCancel() {
        Log.v(TAG, "onAuthorizeCancel");
        destroy();
    }



    @Override
    public void onAuthorizeError() {
        Log.v(TAG, "onAuthorizeError");
        if (mActivity != null) {
            // The toast appears only when there is no connection; other authorisation errors end
            // silently.
            final boolean connected = ConnectivityHelper.isInternetConnectionAvailable(mActivity);
            if (!connected) {
                Toast.makeText(mActivity, R.string.internet_error_message, Toast.LENGTH_LONG).show();
            }
        }
        destroy();

    }

    private void destroy() {
        // For Facebook this only drops the listener, while for VK it logs out.
        mFeedbackHandler.destroy(mActivity);
        mFeedbackHandler = null;

    }


    // from send feedback form listener interface
    @Override
    public void onSend(String message) {
        mMessage = message;

        mFeedbackHandler.authorise(mActivity, this);
    }

    @Override
    public void onCancel() {
        Log.v(TAG, "onCancel");
        destroy();
    }

    private void sendFeedback(String message) {
        new AsyncTask<String, Void, Boolean>() {
            private Dialog progressDialog;
            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();
                // Success is recorded only when the post returned true and both fields are set;
                // otherwise an error toast is shown.
                if (result && mAnimationName != null && mFeedbackType != null) {
                    mFeedbackStatus.setFeedback(mAnimationName, mFeedbackType.getValue());
                    mStatisticsManager.logAnimationBuySuccess(mFeedbackType.getValue());

                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.feedback_post_error), Toast.LENGTH_LONG).show();
                }

                // The handler is released after either outcome, so the next postFeedback starts
                // from a new handler.
                destroy();
            }


            @Override
            protected void onPreExecute() {
                progressDialog = IndeterminateProgressDialogFactory.getDialog(mActivity, mActivity.getString(R.string.feedback_please_wait), false);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                final String message = params[0];
                // Runs on the background thread, which keeps the blocking network post off the UI
                // thread.
                return mFeedbackHandler.postFeedBack(message);
            }

        }.execute(message);

    }


    private void launchGooglePlay(String animationName) {
        final String packageName = mActivity.getPackageName();
        final String url = String.format(GOOGLE_PLAY_URL_FORMAT_STRING, packageName);
        final Intent feedbackToGooglePlay = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        feedbackToGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mActivity.startActivity(feedbackToGooglePlay);
            // Reached only if startActivity did not throw, so with no app able to open market
            // links nothing is recorded.
            mFeedbackStatus.setFeedback(animationName, FeedbackType.MARKET.getValue());
            mStatisticsManager.logAnimationBuySuccess(FeedbackType.MARKET.getValue());

        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "unable to start ativity %s", feedbackToGooglePlay.toString());
        }
    }


    public FeedbackStatus getFeedbackStatus() {
        return mFeedbackStatus;
    }

}
