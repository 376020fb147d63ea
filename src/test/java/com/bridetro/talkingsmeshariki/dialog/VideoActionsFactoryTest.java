package com.bridetro.talkingsmeshariki.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.FileUtils;
import com.bridetro.talkingsmeshariki.video.share.VKShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * The VK button of the video actions dialog, with the VK share the activity hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsFactoryTest {

    private static final String VK = "com.vkontakte.android";

    private Activity activity;
    private String video;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        video = FileUtils.getTempVideoPath(activity);
        Files.write(new File(video).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        FileUtils.copyToGallery(activity, video);
    }

    @Test
    public void vkButtonSendsTheVideoToTheVkApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").setPackage(VK);
        ResolveInfo vkApp = new ResolveInfo();
        vkApp.activityInfo = new ActivityInfo();
        vkApp.activityInfo.packageName = VK;
        vkApp.activityInfo.name = VK + ".SendActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, vkApp);

        dialog().findViewById(R.id.btn_post_to_vkontacte).performClick();

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKShare.SHARE_VIA_VK_REQUEST, sent.requestCode);
        assertEquals(VK, sent.intent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals(Uri.fromFile(new File(FileUtils.getGalleryVideoPath(activity, new File(video).getName()))),
                sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void vkButtonHiddenWithoutTheVkApp() {
        assertEquals(View.GONE, dialog().findViewById(R.id.btn_post_to_vkontacte).getVisibility());
    }

    /** The dialog with the activity's VK action: the made video goes to VKShare. */
    private Dialog dialog() {
        Dialog dialog = VideoActionsFactory.getDialog(activity, new VideoActionsFactory.VideoActionsListener() {
            public void onPostToVK(Dialog dialog) {
                new VKShare().execute(video, activity);
            }

            public void onPlay(Dialog dialog) {
            }

            public void onSaveToGallery(Dialog dialog) {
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
        dialog.show();
        return dialog;
    }
}
