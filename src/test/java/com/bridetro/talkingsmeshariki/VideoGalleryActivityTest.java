/*
 * Tests VideoGalleryActivity against the server started in setUp. Each test first uploads a clip
 * with a unique title through YouTubeController, then opens the gallery and polls until a row
 * carries that title. The first test checks the row's title and 60×90 thumbnail, its listing in
 * the NEW tab, and the VIEW intent with the watch URL that a click starts. The second test likes
 * the video, waits for the favorites file and restarts the screen to find it there, then unlikes
 * it and checks the removal persists too. Every wait uses waitFor, where a null result means "not
 * yet".
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridetro.youtube.YouTubeController;
import com.bridetro.youtube.YouTubeState;
import com.bridetro.youtube.YouTubeStateListener;
import com.bridetro.youtube.util.ApplicationUtils;
import com.bridetro.youtube.video.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryActivityTest {

	private Application mApp;

	@Before
	public void setUp() {
		// Started before each test, since both upload.
		standin.StandInServer.start();
		mApp = org.robolectric.RuntimeEnvironment.getApplication();
	}

	@Test
	public void showsTheUploadedVideoWithItsThumbnailAndOpensItsWatchPage() throws Exception {
		// nanoTime keeps the title unique, so rows from earlier uploads to the same server are not
		// mistaken for this one.
		String title = "Gallery " + System.nanoTime();
		String watchUrl = upload(title);
		final Activity activity = Robolectric.buildActivity(VideoGalleryActivity.class).setup().get();
		final int position = waitForRow(activity, title);
		final ListView list = (ListView) activity.findViewById(R.id.video_feed_list);

		// A fresh row view is built on each poll and returned only once its image is visible, so
		// the bitmap checks below see the loaded thumbnail.
		View row = waitFor(new Callable<View>() {
			public View call() {
				View row = list.getAdapter().getView(position, null, list);
				return row.findViewById(R.id.feed_image).getVisibility() == View.VISIBLE ? row : null;
			}
		});
		assertEquals(title, ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.feed_image)).getDrawable();
		assertEquals(60, thumbnail.getBitmap().getWidth());
		assertEquals(90, thumbnail.getBitmap().getHeight());

		// NEW lists it too (newest first)
		tab(activity, "NEW").performClick();
		// The row is searched again because its position in the NEW list may differ.
		assertEquals(title, ((VideoItem) waitForAdapter(activity).getItem(waitForRow(activity, title))).getTitle());

		list.performItemClick(row, waitForRow(activity, title), 0);
		// The watch page is started for result, and its data must be exactly the URL that upload
		// returned.
		Intent watch = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, watch.getAction());
		assertEquals(watchUrl, watch.getDataString());
	}

	@Test
	public void aLikedVideoStaysInFavoritesAfterTheScreenRestarts() throws Exception {
		String title = "Favorite " + System.nanoTime();
		upload(title);
		ActivityController<VideoGalleryActivity> first = Robolectric.buildActivity(VideoGalleryActivity.class).setup();
		Activity activity = first.get();
		int position = waitForRow(activity, title);
		ListView list = (ListView) activity.findViewById(R.id.video_feed_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent watch = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The watch page's RESULT_OK is delivered back before the like button is pressed.
		shadowOf(activity).receiveResult(watch, Activity.RESULT_OK, null);
		list.getAdapter().getView(position, null, list).findViewById(R.id.like_btn).performClick();
		final File favorites = new File(mApp.getExternalCacheDir(), "youtube/favorites");
		final String id = ((VideoItem) list.getAdapter().getItem(position)).getId();
		long published = ((VideoItem) list.getAdapter().getItem(position)).getPublishDate();
		// Polls until the favorites file in the external cache contains the video id; the check
		// gives null rather than false, so waitFor keeps polling.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return favorites.exists() && new String(Files.readAllBytes(favorites.toPath()), "UTF-8").contains(id) ? true : null;
			}
		});
		// Ends the whole lifecycle, so the next screen starts anew and has only the file to go on.
		first.pause().stop().destroy();

		ListView favoritesList = favoritesOnANewScreen(1);
		Activity again = (Activity) favoritesList.getContext();
		assertEquals(title, ((VideoItem) favoritesList.getAdapter().getItem(0)).getTitle());
		// The publish date must be a real, positive value and survive the round trip through the
		// favorites file unchanged.
		assertTrue(published > 0);
		assertEquals(published, ((VideoItem) favoritesList.getAdapter().getItem(0)).getPublishDate());

		// unliking the last favourite lasts too
		favoritesList.performItemClick(favoritesList.getAdapter().getView(0, null, favoritesList), 0, 0);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		favoritesList.getAdapter().getView(0, null, favoritesList).findViewById(R.id.dislike_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Inverted check: null while the id is still in the file, true once it is gone.
				return new String(Files.readAllBytes(favorites.toPath()), "UTF-8").contains(id) ? null : true;
			}
		});
		// A new screen listing zero favorites shows the unlike was written out too.
		favoritesOnANewScreen(0);
	}

	/** Opens the gallery anew and waits until its FAVORITES tab lists the given number of videos. */
	private static ListView favoritesOnANewScreen(final int count) throws Exception {
		final Activity activity = Robolectric.buildActivity(VideoGalleryActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.video_feed_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the favorites file is read in the background: the tab shows nothing until then
				tab(activity, "FAVORITES").performClick();
				ListAdapter adapter = list.getAdapter();
				// Done only when an adapter exists, holds exactly count items and the list is
				// visible.
				return adapter != null && adapter.getCount() == count && list.getVisibility() == View.VISIBLE ? true : null;
			}
		});
		return list;
	}

	/** Uploads a small video through the app's YouTube controller, as the share does; returns its watch URL. */
	private String upload(String title) throws Exception {
		// A temporary eight-byte file is the clip that gets uploaded.
		File video = File.createTempFile("clip", ".mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
		}
		YouTubeController controller = new YouTubeController(mApp.getResources().getStringArray(R.array.youtube_upload_keywords),
				new ApplicationUtils(mApp), mApp.getString(R.string.youtube_app_id), mApp.getString(R.string.youtube_company_name));
		// The queue hands the final state to the test thread. IN_PROGRESS updates are skipped; any
		// other state adds the data for UPLOADED and an empty bundle otherwise.
		final LinkedBlockingQueue<Bundle> uploaded = new LinkedBlockingQueue<Bundle>();
		controller.setListener(new YouTubeStateListener() {
			public void onYouTubeStateChanged(YouTubeState state, Bundle data) {
				if (state != YouTubeState.IN_PROGRESS) {
					uploaded.add(state == YouTubeState.UPLOADED ? data : new Bundle());
				}
			}
		});
		controller.setLogin("smesharik@example.com");
		controller.setPassword("smeshariki");
		controller.upload(video.getPath(), title, "a test clip");
		// A failed upload yields an empty bundle with a null watch URL, and no result within 30
		// seconds makes poll return null; either way the test fails here rather than going on.
		String url = uploaded.poll(30, TimeUnit.SECONDS).getString(YouTubeController.KEY_WATCH_URL);
		assertTrue(url, url.startsWith("https://www.youtube.com/watch?v="));
		return url;
	}

	private static View tab(Activity activity, String tag) {
		// Tabs are found by their view tag inside the top buttons container.
		return ((ViewGroup) activity.findViewById(R.id.top_buttons_container)).findViewWithTag(tag);
	}

	private static ListAdapter waitForAdapter(final Activity activity) throws Exception {
		return waitFor(new Callable<ListAdapter>() {
			public ListAdapter call() {
				return ((ListView) activity.findViewById(R.id.video_feed_list)).getAdapter();
			}
		});
	}

	/**
	 * Gives the first position whose title matches, or null while the adapter is missing or no row
	 * matches.
	 */
	private static int waitForRow(final Activity activity, final String title) throws Exception {
		return waitFor(new Callable<Integer>() {
			public Integer call() {
				ListAdapter adapter = ((ListView) activity.findViewById(R.id.video_feed_list)).getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					if (title.equals(((VideoItem) adapter.getItem(i)).getTitle())) {
						return i;
					}
				}
				return null;
			}
		});
	}

	/** Runs the main looper until the check gives a value (background tasks post their results there). */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		// Up to 300 rounds: each advances the main looper clock by 50 ms to run due tasks, checks,
		// then sleeps 50 ms of real time so background threads can progress, about 15 s of each
		// before failing.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T value = check.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
