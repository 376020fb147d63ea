/*
 * Posts a feedback message to the user's VK wall with the wall.post method. It attaches a fixed
 * photo and a Google Play link built from the package name. authorise() shows the Vkontakte login
 * and stores the credentials it returns, postFeedBack() needs those credentials, and destroy()
 * logs out.
 */
package com.bridetro.talkingsmeshariki.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.vkontakte.Credentials;
import com.bridetro.vkontakte.Vkontakte;

public class VkontakteFeedbackHandler implements FeedbackHandler {

    private final String mPackageName;
    private Vkontakte mVkontakte;
    private static final String APP_ID = "YOUR_VK_APP_ID";
    private static final String PHOTO_ID = "photo-43460617_291555082";
    private static final String GOOGLE_PLAY_FORMAT_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_PLAY_FORMAT_POSTFIX = "&referrer=utm_source%3Dvkontakte%26utm_medium%3Dvkontakte%26utm_campaign%3Dreview";

    public VkontakteFeedbackHandler(String packageName) {
        mVkontakte = new Vkontakte(APP_ID);
        mPackageName = packageName;
    }

    @Override
    public void authorise(Activity activity, final FeedbackAuthorizeListener listener) {
        // Converts the Vkontakte dialog callbacks into FeedbackAuthorizeListener calls; the error
        // code is not passed on.
        mVkontakte.authorize(activity, new Vkontakte.DialogListener() {

            @Override
            public void onError(int code) {
                listener.onAuthorizeError();
            }

            @Override
            public void onComplete(Credentials credentials) {
                // Credentials are stored before the listener is told, because the listener leads
                // to postFeedBack(), which throws NoCredentialsException without them.
                mVkontakte.setCredentials(credentials);
                listener.onAuthorizeComplete();
            }

            @Override
            public void onCancel() {
                listener.onAuthorizeCancel();
            }
        });
    }

    @Override
    public boolean postFeedBack(String message) {
        final Bundle params = new Bundle();
        params.putString("attachments", PHOTO_ID + "," + GOOGLE_PLAY_FORMAT_PREFIX + mPackageName + GOOGLE_PLAY_FORMAT_POSTFIX);
        params.putString("message", message);

        try {
            String response = mVkontakte.makeRequest("wall.post", params);
            // Success is decided by a substring check: any reply text that contains "response"
            // counts, and every other reply gives false.
            if (response.contains("response")) {
                return true;
            }
        } catch (Vkontakte.NoCredentialsException e) {
            // A missing login is only printed and then reported as failure.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.vkontakte_feedback_title);
    }

    @Override
    public void destroy(Activity activity) {
        // Logs out with the activity the controller passes in, which ends the VK session after
        // each flow.
        mVkontakte.logout(activity);
    }

}
