/*
 * Builds the video actions dialog over a bare Robolectric activity and checks one view of it.
 * Robolectric's package manager starts with no VK app installed, so the factory has to pick the
 * no-VK layout.
 */
package com.bridetro.talkingsmeshariki.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bridetro.talkingsmeshariki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The VK button of the video actions dialog without the VK app (with it, see
 * TalkingSmesharikiActivityVideoTest).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsFactoryTest {

    @Test
    public void vkButtonHiddenWithoutTheVkApp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Every callback is empty because the test only reads the dialog's views and never clicks
        // anything.
        Dialog dialog = VideoActionsFactory.getDialog(activity, new VideoActionsFactory.VideoActionsListener() {
            public void onPlay(Dialog dialog) {
            }

            public void onSaveToGallery(Dialog dialog) {
            }

            public void onPostToVK(Dialog dialog) {
            }

            public void onPostToFacebook(Dialog dialog) {
            }

            public void onPostToYoutube(Dialog dialog) {
            }

            public void onSendViaEmail(Dialog dialog) {
            }

            public void onCancel(Dialog dialog) {
            }
        });
        // The button must be GONE rather than INVISIBLE, so it also gives up its space in the
        // layout.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_post_to_vkontacte).getVisibility());
    }
}
