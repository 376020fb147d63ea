/*
 * Posts a feedback message, with a store link and a picture, to the signed-in user's Facebook
 * feed, and drives the work through a small state machine. authorise() stores the activity and
 * listener and calls run(), which in IDLE starts the Facebook login. The login callbacks below
 * move the state on and notify the listener. postFeedBack() then calls run() again, which in
 * SENDING_FEED sends the feed request, sets FINISHED or ERROR and logs out. setState() checks
 * every transition, and none of them leads back to IDLE, so an instance performs at most one
 * login.
 */
package com.bridetro.talkingsmeshariki.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;
import com.bridetro.youtube.util.ApplicationUtils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FbFeedSender implements Facebook.DialogListener,
        FeedbackHandler {
    private static final String TAG = FbFeedSender.class.getSimpleName();
    /**
     * Permission names passed to Facebook.authorize when run() starts the login.
     */
    public static final String[] FACEBOOK_PERMISSIONS = new String[] {
            "publish_stream", "read_stream", "offline_access", "video_upload"
    };

    private final Facebook mFacebook;
    private final String APP_ID;
    /**
     * Starts at IDLE and is changed only through setState(); run() and postFeedBack() branch on
     * it.
     */
    private FbFeedSenderState mState = FbFeedSenderState.IDLE;
    private Activity mActivity;
    /**
     * Null when the controller builds this object; postFeedBack() sets it before the post reads
     * it.
     */
    private String mMessage;
    private FeedbackAuthorizeListener mLoginListener;

    private enum FbFeedSenderState {
        IDLE, AUTH, SENDING_FEED, FINISHED, CANCEL, ERROR
    }

    public FbFeedSender(String message, Activity activity) {
        ApplicationUtils utils = new ApplicationUtils(activity);
        // Debuggable builds read the test application id string resource and all other builds read
        // the release one, so each kind of build logs in against its own Facebook app.
        final int appIdResId = utils.isDebuggable() ? R.string.test_facebook_app_id : R.string.facebook_app_id;
        APP_ID = activity.getString(appIdResId);
        mFacebook = new Facebook(APP_ID);
        mActivity = activity;
        mMessage = message;
    }

    private void run() {
        Log.v(TAG, "run: state=%s", mState);
        switch (mState) {
            case IDLE:
                // The state becomes AUTH before authorize is called, so a login callback finds
                // AUTH, the only state from which onLoginComplete's move to SENDING_FEED is
                // accepted.
                setState(FbFeedSenderState.AUTH);
                mFacebook.authorize(mActivity, FACEBOOK_PERMISSIONS, -1, this);
                break;
            case SENDING_FEED:
                sendPostOnWallRequest();
                break;
            default:
                // Any other state, such as FINISHED or ERROR left by an earlier attempt, ends up
                // here and throws.
                throw new IllegalArgumentException("unexpected state=" + mState);
        }
    }

    private void sendPostOnWallRequest() {
        Bundle params = new Bundle();
        params.putString("message", mMessage);
        final String imageLink = mActivity.getResources().getString(R.string.facebook_post_on_wall_image_link);
        final String packageName = mActivity.getPackageName();
        final String link = "https://play.google.com/store/apps/details?id=" + packageName
                + "&referrer=utm_source%3Dfacebook%26utm_medium%3Dfacebook%26utm_campaign%3Dreview";
        params.putString("link", link);
        params.putString("picture", imageLink);

        String response = null;
        try {
            // Blocking Graph request on me/feed that uses the token set in onLoginComplete; it
            // runs on whatever thread called postFeedBack().
            response = mFacebook.request("me/feed", params, "POST");
        } catch (IOException e) {
            Log.w(TAG, "sendPostOnWallRequest: ", e);
            setState(FbFeedSenderState.ERROR);
            return;
        }

        Log.v(TAG, "sendPostOnWallRequest: response for share: [%s]", response);
        // An empty body counts as failure without being parsed.
        if (StringUtils.isEmpty(response)) {
            Log.w(TAG, "sendPostOnWallRequest: empty response");
            setState(FbFeedSenderState.ERROR);
        } else {
            final boolean errorFree = isErrorFree(response);
            Log.v(TAG, "sendPostOnWallRequest: checkForErrors=%b", errorFree);
            // A true result from isErrorFree means the response had no error fields.
            if (errorFree) {
                setState(FbFeedSenderState.FINISHED);
            } else {
                setState(FbFeedSenderState.ERROR);
            }
            try {
                // Logout follows both results of a non-empty response; a logout IOException is
                // only logged and leaves the state as set above.
                mFacebook.logout(mActivity);
            } catch (IOException e) {
                Log.w(TAG, "sendPostOnWallRequest: ", e);
            }
        }
    }

    /**
     * Returns true only for parseable JSON that has no "error" key and lacks at least one of
     * error_code and error_msg. For example, {"id":"1_2"} gives true, {"error":{}} gives false,
     * and {"error_code":1} on its own gives true.
     */
    private boolean isErrorFree(String response) {
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("error_code") && jsonResponse.has("error_msg")) {
                return result;
            } else {
                JSONObject json = new JSONObject(response);
                if (!json.has("error")) {
                    result = true;
                }
            }
        } catch (JSONException e) {
            // an unparsable response counts as a failure
        }
        return result;
    }

    // from Dialog listener
    @Override
    public void onLoginComplete(Bundle values) {
        Log.v(TAG, "onLoginComplete");
        // The token is read from the "access_token" entry of the login result bundle.
        final String token = values.getString("access_token");
        mFacebook.setAccessToken(token);
        // The state changes before the listener is told, because the listener goes on to call
        // postFeedBack(), which needs SENDING_FEED.
        setState(FbFeedSenderState.SENDING_FEED);
        if (mLoginListener != null) {
            mLoginListener.onAuthorizeComplete();
        }
    }

    // from Dialog listener
    @Override
    public void onFacebookLoginError(FacebookError e) {
        Log.w(TAG, "onFacebookLoginError: ", e);
        // ERROR is accepted from any state, so this callback never throws in setState().
        setState(FbFeedSenderState.ERROR);
        if (mLoginListener != null) {
            mLoginListener.onAuthorizeError();
        }
    }

    // from Dialog listener
    @Override
    public void onLoginError(DialogError e) {
        Log.w(TAG, "onLoginError: ", e);
        setState(FbFeedSenderState.ERROR);
        if (mLoginListener != null) {
            mLoginListener.onAuthorizeError();
        }
    }

    // from Dialog listener
    @Override
    public void onLoginCancel() {
        Log.v(TAG, "onLoginCancel");
        setState(FbFeedSenderState.CANCEL);
        if (mLoginListener != null) {
            mLoginListener.onAuthorizeCancel();
        }
    }

    /**
     * Allowed moves are IDLE to AUTH, AUTH to SENDING_FEED and SENDING_FEED to FINISHED; CANCEL
     * and ERROR are allowed from any state. A disallowed move throws and leaves mState unchanged.
     */
    private void setState(FbFeedSenderState state) {
        Log.v(TAG, "setState: state=%s", state);
        boolean wrongState = false;
        switch (state) {
            case AUTH:
                if (mState != FbFeedSenderState.IDLE) {
                    wrongState = true;
                }
                break;
            case SENDING_FEED:
                if (mState != FbFeedSenderState.AUTH) {
                    wrongState = true;
                }
                break;
            case FINISHED:
                if (mState != FbFeedSenderState.SENDING_FEED) {
                    wrongState = true;
                }
                break;
            case CANCEL:
            case ERROR:
                break;
            default:
                // Reached only for IDLE as the target, so nothing can reset the state machine.
                throw new IllegalArgumentException("invalid transition from " + mState + " to " + state);
        }
        if (wrongState) {
            throw new IllegalArgumentException("invalid transition from " + mState + " to " + state);
        } else {
            mState = state;
        }
    }

    // from FeedbackHandler
    @Override
    public void authorise(Activity activity, FeedbackAuthorizeListener listener) {
        mActivity = activity;
        mLoginListener = listener;
        run();
    }

    // from FeedbackHandler
    @Override
    public boolean postFeedBack(String message) {
        mMessage = message;
        run();
        // True for FINISHED and for any other state except ERROR.
        return mState != FbFeedSenderState.ERROR;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.facebook_feedback_title);
    }

    // from FeedbackHandler
    @Override
    public void destroy(Activity activity) {
        // Only drops the listener, so later login callbacks still change the state but notify no
        // one.
        mLoginListener = null;
    }

}
