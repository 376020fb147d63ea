/*
 * Drives the coin refill through YouTube from start to end under Robolectric, with the host
 * shadows listed in @Config. Before each test, startScene launches the app through one Launcher
 * and waits for the scene to start. The test picks the "youtube" entry on the refill grid, checks
 * that the refill screen finishes and sends its intent back to the running scene, and confirms the
 * alert. It then calls share twice with the same CoinKeeper and RefillManager. Each call fills the
 * UploadDialog, accepts the watch-link AlertDialog and reads the link from the ACTION_SEND intent
 * wrapped in the chooser.
 */
package com.bridetro.talkingsmeshariki.video.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.host.DialogHost;
import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.Launcher;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.FileUtils;
import com.bridetro.talkingsmeshariki.view.UploadDialog;
import com.bridetro.youtube.YouTubeController;
import com.bridetro.youtube.util.ApplicationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The YouTube refill and share on the started scene: the refill screen's youtube method brings the
 * scene back with the upload alert, and the share uploads the video, pays the pending refill and
 * offers the watch link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class, DialogHost.class })
public class YoutubeShareTest {

	// The test reaches the launch, the front activity, its controller and the run loop through
	// this one instance.
	private final Launcher launcher = new Launcher();
	// Set only after the scene reports isSceneStarted, so the test always works on a started
	// scene.
	private TalkingSmesharikiActivity activity;

	@Before
	public void startScene() throws Exception {
		// StandInServer is started first, before AudioHost is reset and the app is launched.
		StandInServer.start();
		AudioHost.reset();
		launcher.launch();
		// Both parts must hold: the front activity is the scene, and that scene has started. If
		// runUntil returns false within the 60000 ms limit, setup stops with "scene started".
		assertTrue("scene started", launcher.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return launcher.front() instanceof TalkingSmesharikiActivity
						&& ((TalkingSmesharikiActivity) launcher.front()).isSceneStarted();
			}
		}, 60000));
		// This cast cannot fail, because the condition above already checked the type.
		activity = (TalkingSmesharikiActivity) launcher.front();
	}

	@Test
	public void youtubeRefillThenUploadPaysTheCoinsAndOffersTheWatchLink() throws Exception {
		// the refill screen: the youtube method is marked pending and the scene comes back with the alert
		CoinRefillActivity refillScreen = Robolectric.buildActivity(CoinRefillActivity.class).setup().get();
		// The grid's adapter items are RefillMethod objects, which is what the cast in the loop
		// relies on.
		GridView methods = (GridView) refillScreen.findViewById(R.id.refill_methods_grid);
		// The search has no upper bound, so it requires the grid to hold a method with the id
		// "youtube".
		int youtube = 0;
		while (!"youtube".equals(((RefillMethod) methods.getAdapter().getItem(youtube)).getMethodId())) {
			youtube++;
		}
		// Clicking with a null view, the found position and id 0 acts as a tap on that entry.
		methods.performItemClick(null, youtube, 0);
		assertTrue(refillScreen.isFinishing());
		// The refill screen's next started activity must target the scene class; this is the
		// intent that gets delivered back below.
		Intent back = shadowOf(refillScreen).getNextStartedActivity();
		assertEquals(TalkingSmesharikiActivity.class.getName(), back.getComponent().getClassName());
		launcher.controller().newIntent(back); // the running singleTask scene receives it
		// The newest dialog must be the one the scene showed for that intent, checked by the text
		// of its message view.
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.coin_refill_via_youtube_confirmation_message),
				((TextView) alert.findViewById(R.id.message)).getText().toString());
		alert.findViewById(R.id.ok).performClick();

		// the share, as the video dialog's YouTube button builds it
		CoinKeeper coins = new CoinKeeper(activity);
		RefillManager refillManager = new RefillManager(activity, coins);
		// Taken before any share. For example, with a balance of 100 and a reward of 50, the
		// balance must be 150 after the first share and still 150 after the second.
		int balance = coins.getBalance();
		// The controller is built from the app's own resources: the keyword array, the app id and
		// the company name.
		YouTubeController controller = new YouTubeController(activity.getResources().getStringArray(R.array.youtube_upload_keywords),
				new ApplicationUtils(activity), activity.getString(R.string.youtube_app_id), activity.getString(R.string.youtube_company_name));
		String video = FileUtils.getTempVideoPath(activity);
		// Writes a short 8-byte file at the app's temporary video path, so the share has a file to
		// upload.
		Files.write(new File(video).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		String first = share(controller, refillManager, video, "My cartoon");
		assertEquals(balance + refillManager.getRefillMethod("youtube").getRewardAmount(), coins.getBalance());
		assertTrue(!refillManager.isRefillPending("youtube"));

		// a second upload in the same session shares its own link; the reward was paid once
		String second = share(controller, refillManager, video, "Nyusha sings");
		// Each upload must return its own watch link.
		assertNotEquals(first, second);
		// The balance is unchanged by the second share, so the reward was paid only once.
		assertEquals(balance + refillManager.getRefillMethod("youtube").getRewardAmount(), coins.getBalance());
	}

	/** Shares the video through the upload form; returns the watch link the share offers. */
	private String share(YouTubeController controller, RefillManager refillManager, String video, String title) throws Exception {
		// execute returns before the form is shown, so the steps below wait for each dialog in
		// turn.
		new YoutubeShare(controller, StatisticsManager.getInstance(activity), refillManager).execute(video, activity);

		// Waits up to 10 s for a showing UploadDialog.
		assertTrue("upload form", launcher.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof UploadDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000));
		UploadDialog form = (UploadDialog) ShadowDialog.getLatestDialog();
		// All four fields are filled in, so the form accepts the upload click.
		form.mUsername.setText("smesharik@example.com");
		form.mPassword.setText("smeshariki");
		form.mTitle.setText(title);
		form.mDescription.setText("Made with the app");
		form.mUploadButton.performClick();

		// Waits up to 30 s for the AlertDialog with the link; by then the upload form must be
		// closed.
		assertTrue("watch link offered", launcher.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 30000));
		assertTrue(!form.isShowing());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the launcher for 100 ms so the positive button's work is carried out before the
		// started activity is read.
		launcher.run(100);
		// The started intent is a chooser; the SEND intent sits in its EXTRA_INTENT, and the link
		// is in that intent's EXTRA_TEXT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String link = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("https://www.youtube.com/watch?v="));
		return link;
	}
}
