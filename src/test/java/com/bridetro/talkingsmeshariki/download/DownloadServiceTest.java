/*
 * Drives DownloadService end to end against StandInServer. Each test queues downloads through
 * startDownload or startDownloadFile, then steps services and the main looper with a ServicePump
 * until a wanted status appears or 30 s pass. A receiver registered in setUp logs every status
 * broadcast as "tag status" in arrival order. The assertions compare positions in that log to
 * check queue order, then check installed files, notifications and toasts.
 */
package com.bridetro.talkingsmeshariki.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.host.ServicePump;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Bought products and films downloaded by DownloadService from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

	private static final String ASSETS = "http://assets.sample-vendor.example/downloads/smeshariki/";

	/**
	 * A single pump is shared by the test bodies to deliver started services and wait on
	 * conditions.
	 */
	private final ServicePump host = new ServicePump();
	/**
	 * Status log in arrival order, for example "utensil.hat status_waiting".
	 */
	private final List<String> statuses = new ArrayList<String>();
	/**
	 * Holds the last unpacking progress per tag, since a later broadcast overwrites an earlier
	 * one. The value is -1 when the extra is absent.
	 */
	private final Map<String, Integer> unpacked = new HashMap<String, Integer>();
	private Application app;
	private File ext;

	@Before
	public void setUp() {
		// The server is started before each test, before any download is queued.
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		// The app's external files dir, where unpacked content, the tmp zips and the films are
		// checked.
		ext = app.getExternalFilesDir(null);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The tag is the intent's first category, so every status broadcast is assumed to
				// carry at least one.
				String tag = intent.getCategories().iterator().next();
				String status = intent.getStringExtra(DownloadService.DOWNLOAD_STATUS_EXTRA);
				statuses.add(tag + " " + status);
				if (DownloadService.STATUS_UNPACKING.equals(status)) {
					unpacked.put(tag, intent.getIntExtra(DownloadService.DOWNLOAD_PROGRESS_EXTRA, -1));
				}
			}
		}, new IntentFilter(DownloadService.ACTION_ON_DOWNLOAD_STATUS_UPDATED));
	}

	/**
	 * Notifications for downloads are looked up by the download tag with id 333.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aBoughtAnimationComesFromEveryLinkAndASecondDownloadWaits() throws Exception {
		DownloadService.startDownload("animation.dance", new String[] {
				ASSETS + "default/animations/dance.xml", ASSETS + "default/utensils/hat/dance.xml"}, app);
		// More than one status means the dance download has moved past its first broadcast, so it
		// is still running when the hat is queued.
		assertTrue(host.runUntil(() -> statuses.size() > 1, 30000));
		DownloadService.startDownload("utensil.hat", ASSETS + "default/utensils/hat/utensil.xml", app);
		// One pump lets the service take the hat start and post its waiting notification.
		host.pump();
		assertNotNull("the waiting one shows its notification", notifications().getNotification("utensil.hat", 333));
		assertTrue(host.runUntil(() -> statuses.contains("utensil.hat status_finish"), 30000));

		int danceFinish = statuses.indexOf("animation.dance status_finish");
		// Hat reports waiting before dance finishes and starts downloading only after it, so
		// downloads run one at a time.
		assertTrue(statuses.toString(), statuses.indexOf("utensil.hat status_waiting") < danceFinish);
		assertTrue(statuses.toString(), danceFinish < statuses.indexOf("utensil.hat status_downloading"));
		assertTrue(new AuxAnimationManager(app).isInstalled("dance"));
		UtensilManager utensils = new UtensilManager(app);
		assertTrue(utensils.isInstalled(utensils.getUtensil("hat")));
		assertTrue(new File(ext, "animations/skins/default/dance/dance/004.jpg").isFile());
		assertTrue(new File(ext, "animations/utensils/hat/dance/dance/004.png").isFile());
		assertTrue(new File(ext, "animations/utensils/hat/utensil.properties").isFile());
		// Only the zips are expected in tmp, and they must be deleted once unpacked.
		assertEquals("the zips go after the unpack", 0, new File(ext, "tmp").list().length);
		assertFalse(Downloads.getInstance().isDownloading("utensil.hat"));
		// Once the hat finishes, its notification is removed and the download is no longer
		// tracked.
		assertNull(notifications().getNotification("utensil.hat", 333));
	}

	@Test
	public void aBoughtAnimationEndsAtFullProgressAndAnEmptyLinkListFinishes() throws Exception {
		DownloadService.startDownload("animation.dance", new String[] {
				ASSETS + "default/animations/dance.xml", ASSETS + "default/utensils/hat/dance.xml"}, app);
		// An empty link list must still end in status_finish instead of hanging the queue.
		DownloadService.startDownload("skin.winter", new String[0], app);
		assertTrue(host.runUntil(() -> statuses.contains("animation.dance status_finish")
				&& statuses.contains("skin.winter status_finish"), 30000));

		// The final unpacking broadcast for the two-link animation must report exactly 100.
		assertEquals(Integer.valueOf(100), unpacked.get("animation.dance"));
	}

	@Test
	public void eachNotificationCancelsItsOwnDownload() throws Exception {
		DownloadService.startDownload("utensil.hat", ASSETS + "default/utensils/hat/utensil.xml", app);
		DownloadService.startDownload("utensil.scarf", ASSETS + "default/utensils/scarf/utensil.xml", app);
		DownloadService.startDownload("utensil.glasses", ASSETS + "default/utensils/glasses/utensil.xml", app);
		host.pump();
		// The scarf is second in the queue, so this cancels a download that is not the running
		// one.
		Notification scarf = notifications().getNotification("utensil.scarf", 333);
		// The remote view is inflated and its cancel button clicked, just as a tap in the
		// notification shade would do.
		scarf.contentView.apply(app, null).findViewById(R.id.cancel_notification).performClick();
		// Glasses is queued after the scarf, so its finish shows the queue went on after the
		// cancel.
		assertTrue(host.runUntil(() -> statuses.contains("utensil.glasses status_finish"), 30000));

		assertTrue(statuses.toString(), statuses.contains("utensil.scarf status_cancel"));
		assertFalse(statuses.toString(), statuses.contains("utensil.glasses status_cancel"));
		UtensilManager utensils = new UtensilManager(app);
		assertFalse(utensils.isInstalled(utensils.getUtensil("scarf")));
	}

	@Test
	public void aMissingPackageIsAnErrorAndTheQueueGoesOn() throws Exception {
		DownloadService.startDownload("skin.winter", new String[] {ASSETS + "nowhere/animations/dance.xml"}, app);
		DownloadService.startDownload("utensil.glasses", ASSETS + "default/utensils/glasses/utensil.xml", app);
		assertTrue(host.runUntil(() -> statuses.contains("utensil.glasses status_finish"), 30000));

		assertTrue(statuses.contains("skin.winter status_error"));
		// The toast text is the format string filled with the winter skin's product name.
		assertEquals(app.getString(R.string.product_dowloading_toast_message_format,
				app.getString(R.string.winter_skin_product_name)), ShadowToast.getTextOfLatestToast());
		UtensilManager utensils = new UtensilManager(app);
		assertTrue(utensils.isInstalled(utensils.getUtensil("glasses")));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		DownloadService.startDownload("utensil.scarf", ASSETS + "default/utensils/scarf/utensil.xml", app);
		host.pump();
		// The stop comes right after the first pump, while the scarf download is still in
		// progress.
		DownloadService.stopDownload("utensil.scarf", app);
		host.pump();
		// The condition never holds, so this simply runs one more second to let any late broadcast
		// arrive. The false result is ignored.
		host.runUntil(() -> false, 1000);

		// Cancel must be the last status logged, with no finish after it.
		assertEquals("utensil.scarf status_cancel", statuses.get(statuses.size() - 1));
		assertFalse(statuses.contains("utensil.scarf status_finish"));
		// Cancelling leaves no partly unpacked utensil folder behind.
		assertFalse(new File(ext, "animations/utensils/scarf").exists());
		UtensilManager utensils = new UtensilManager(app);
		assertFalse(utensils.isInstalled(utensils.getUtensil("scarf")));
		assertFalse(Downloads.getInstance().isDownloading("utensil.scarf"));
		assertNull(notifications().getNotification("utensil.scarf", 333));
	}

	@Test
	public void aFilmIsSavedToTheGivenPath() throws Exception {
		File film = new File(ext, "cartoons/1.mp4");
		film.getParentFile().mkdirs();
		// The arguments are tag, URL, context, destination path and a title.
		DownloadService.startDownloadFile("downloads.cartoons.1", "http://media.example/3dcartoons/sVideo/1.mp4",
				app, film.getPath(), "Cartoon 1");
		assertTrue(host.runUntil(() -> statuses.contains("downloads.cartoons.1 status_finish"), 30000));

		// The saved film must match, byte for byte, the stub file the server serves for that URL.
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/media.example/3dcartoons/sVideo/1.mp4").toPath()),
				Files.readAllBytes(film.toPath()));
	}

	@Test
	public void aFilmIsSavedWholeFromAServerWithoutLengthOrRanges() throws Exception {
		byte[] first = Files.readAllBytes(new File("stubs/content/media.example/3dcartoons/sVideo/1.mp4").toPath());
		byte[] second = Files.readAllBytes(new File("stubs/content/media.example/3dcartoons/sVideo/2.mp4").toPath());
		File fresh = new File(ext, "cartoons/1.mp4");
		File resumed = new File(ext, "cartoons/2.mp4");
		fresh.getParentFile().mkdirs();
		// Half of the second film is already on disk before its download starts.
		Files.write(resumed.toPath(), Arrays.copyOf(second, second.length / 2));
		try {
			System.setProperty("standin.files.chunked", "true");
			DownloadService.startDownloadFile("downloads.cartoons.1", "http://media.example/3dcartoons/sVideo/1.mp4",
					app, fresh.getPath(), "Cartoon 1");
			assertTrue(host.runUntil(() -> statuses.contains("downloads.cartoons.1 status_finish"), 30000));
			// The first mode is cleared before the second download, so each film meets only one
			// mode.
			System.clearProperty("standin.files.chunked");
			System.setProperty("standin.files.noranges", "true");
			DownloadService.startDownloadFile("downloads.cartoons.2", "http://media.example/3dcartoons/sVideo/2.mp4",
					app, resumed.getPath(), "Cartoon 2");
			assertTrue(host.runUntil(() -> statuses.contains("downloads.cartoons.2 status_finish"), 30000));
		} finally {
			System.clearProperty("standin.files.chunked");
			System.clearProperty("standin.files.noranges");
		}

		assertArrayEquals(first, Files.readAllBytes(fresh.toPath()));
		// The resumed file must equal the whole second film, so the half already on disk can
		// neither stay in front of nor be repeated in the result.
		assertArrayEquals(second, Files.readAllBytes(resumed.toPath()));
	}
}
