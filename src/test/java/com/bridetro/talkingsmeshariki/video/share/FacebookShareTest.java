/*
 * Runs FacebookShare.execute on a random 40000-byte file and checks the outcome against the video
 * list read back from the Graph API videos URL. setUp writes the file into the cache directory
 * under a nanoTime-unique name and keeps its MD5 as 32 hex digits, which the list is searched for.
 * await retries a condition up to 1000 times, draining the main looper and sleeping 10 ms between
 * tries, so for about 10 s at most, and then asserts it.
 */
package com.bridetro.talkingsmeshariki.video.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

	private Activity mActivity;
	private File mVideo;
	private String mMd5;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] bytes = new byte[40000];
		new Random().nextBytes(bytes);
		mVideo = new File(mActivity.getCacheDir(), "video" + System.nanoTime() + ".mp4");
		try (FileOutputStream out = new FileOutputStream(mVideo)) {
			out.write(bytes);
		}
		// Signum 1 keeps the digest non-negative, and %032x keeps leading zeros so the string is
		// always 32 digits long.
		mMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	@Test
	public void videoIsCopiedToTheGalleryAndUploadedToFacebook() throws Exception {
		share();
		// Waits first for the upload to appear in the list, then for the progress dialog to be
		// dismissed.
		await(() -> videos().contains(mMd5));
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// The latest dialog after the upload is the progress dialog, titled with
		// progress_uploading.
		assertEquals(mActivity.getString(R.string.progress_uploading), shadowOf(progress).getTitle());
		String videos = videos();
		assertTrue(videos.contains("\"description\":\"" + mActivity.getString(R.string.facebook_video_share_title) + "\""));
		assertTrue(videos.contains("\"size\":40000"));
		// Besides the upload, the file is copied under TalkingSmeshariki in external storage with
		// the same name.
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "TalkingSmeshariki/" + mVideo.getName()).isFile());
		// A successful share shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noConnectionShowsTheSignInErrorAndUploadsNothing() throws Exception {
		// With no active network the share is expected to stop at sign-in with
		// facebook_auth_error.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		share();
		await(() -> mActivity.getString(R.string.facebook_auth_error).equals(ShadowToast.getTextOfLatestToast()));
		// The MD5 is absent, so nothing was uploaded.
		assertFalse(videos().contains(mMd5));
	}

	private void share() {
		new FacebookShare(StatisticsManager.getInstance(mActivity), mActivity).execute(mVideo.getPath(), mActivity);
	}

	private static String videos() throws Exception {
		// Reads the whole response and decodes it as UTF-8, so the JSON text can be searched with
		// contains.
		try (InputStream in = new URL("https://graph.facebook.com/100001/videos").openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
