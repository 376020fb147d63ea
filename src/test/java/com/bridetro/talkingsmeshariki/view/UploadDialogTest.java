/*
 * Checks two ways UploadDialog refuses an upload. openForm builds a plain Activity, writes an
 * 8-byte video to a temp file and calls YoutubeShare.run. It reads the latest dialog straight
 * after that call, so run must show the form before it returns. It then fills in the username,
 * title and description, and each test sets the password itself. One test blanks the title; the
 * other uses a wrong password and waits until the form is built again.
 */
package com.bridetro.talkingsmeshariki.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.video.share.YoutubeShare;
import com.bridetro.youtube.YouTubeController;
import com.bridetro.youtube.util.ApplicationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

/** The YouTube upload form's refusals: an empty field, and a wrong password at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadDialogTest {

	private Activity mActivity;
	private UploadDialog mForm;

	@Before
	public void openForm() throws Exception {
		StandInServer.start();
		mActivity = Robolectric.setupActivity(Activity.class);
		File video = File.createTempFile("clip", ".mp4");
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		YouTubeController controller = new YouTubeController(mActivity.getResources().getStringArray(R.array.youtube_upload_keywords),
				new ApplicationUtils(mActivity), mActivity.getString(R.string.youtube_app_id), mActivity.getString(R.string.youtube_company_name));
		// Same construction as the app's share: a controller built from resources, the statistics
		// manager, and a RefillManager over a new CoinKeeper.
		new YoutubeShare(controller, StatisticsManager.getInstance(mActivity), new RefillManager(mActivity, new CoinKeeper(mActivity)))
				.run(video.getPath(), mActivity);
		mForm = (UploadDialog) ShadowDialog.getLatestDialog();
		mForm.mUsername.setText("smesharik@example.com");
		mForm.mTitle.setText("My cartoon");
		mForm.mDescription.setText("Made with the app");
	}

	@Test
	public void emptyTitleShowsTheFormsMessageAndUploadsNothing() {
		mForm.mPassword.setText("smeshariki");
		// A title of only spaces must count as not filled in.
		mForm.mTitle.setText("  ");
		mForm.mUploadButton.performClick();
		assertEquals(mActivity.getString(R.string.video_youtube_upload_form_not_filled_in), ShadowToast.getTextOfLatestToast());
		assertTrue(mForm.isShowing());
		// No view with the id message is found in the form, meaning no upload progress was shown.
		assertNull("no upload progress", mForm.findViewById(R.id.message));
	}

	@Test
	public void wrongPasswordIsRefusedAndTheFormComesBack() throws Exception {
		mForm.mPassword.setText("wrong");
		// The original button is kept so that a new mUploadButton instance can show that the form
		// was built again.
		Button upload = mForm.mUploadButton;
		upload.performClick();
		// Runs at most 200 rounds of a 50 ms sleep plus 50 ms of main-looper idling, about 10 s in
		// all. The sleep lets work off the main thread advance, and idleFor runs what that work
		// posts to the looper.
		for (int i = 0; i < 200 && mForm.mUploadButton == upload; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(mActivity.getString(R.string.youtube_upload_auth_error), ShadowToast.getTextOfLatestToast());
		assertNotSame("the form is shown again", upload, mForm.mUploadButton);
		assertTrue(mForm.isShowing() && mForm.mUploadButton.isShown());
		// The rebuilt form comes back with an empty password field.
		assertEquals("", mForm.mPassword.getText().toString());
	}
}
