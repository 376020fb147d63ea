package com.bridetro.talkingsmeshariki.video.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The shares as the activity runs them on the made video: Share.execute(path, activity).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Activity activity;
    private File video;
    private File gallery;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        video = new File(FileUtils.getTempVideoPath(activity));
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        gallery = new File(new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.name_of_folder_to_save_videos_to)), video.getName());
    }

    @Test
    public void savesToGalleryThenEmailReusesTheCopy() throws Exception {
        new GalleryShare().execute(video.getPath(), activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        long end = System.currentTimeMillis() + 10000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertFalse(progress.isShowing());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(gallery.toPath()));

        gallery.setLastModified(1000);
        new EmailShare().execute(video.getPath(), activity);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1000, gallery.lastModified());
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EmailShare.SHARE_VIA_EMAIL_REQUEST, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("video/mp4", sent.intent.getType());
        assertEquals(Uri.fromFile(gallery), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
