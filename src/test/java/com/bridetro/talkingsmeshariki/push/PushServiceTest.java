/*
 * Tests PushService fetching push definitions from the server started in setUp, posting them as
 * notifications, applying their sale pushlets to product prices, and opening a story on the
 * running scene. Robolectric runs with shadows for the surface, microphone, speaker and dialogs so
 * that the full activity can start. fetchPushes starts the update intent, pumps the services twice
 * and returns the notifications posted so far. PushStorage is used directly to rewrite and reload
 * the stored push file.
 */
package com.bridetro.talkingsmeshariki.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import android.app.Dialog;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.content.DatabaseHelper;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.DialogHost;
import com.bridetro.talkingsmeshariki.host.Launcher;
import com.bridetro.talkingsmeshariki.host.ServicePump;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.magazine.MagazineFragment;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class, DialogHost.class})
public class PushServiceTest {

	private Application mApp;
	private ServicePump mPump;

	@Before
	public void setUp() {
		StandInServer.start();
		AudioHost.reset();
		mApp = RuntimeEnvironment.getApplication();
		mPump = new ServicePump();
	}

	// The shadow NotificationManager keeps everything posted during the test, so a second call
	// also counts notifications posted by the first.
	private List<Notification> fetchPushes() {
		mApp.startService(PushService.getStartUpdateIntent(mApp));
		mPump.pump();
		mPump.pump();
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void fetchesNotifiesOpensTheStoryAndAppliesTheSale() {
		List<Notification> notifications = fetchPushes();

		// welcome, story and the sale; the push for newer versions is not shown
		assertEquals(3, notifications.size());
		Intent story = null;
		for (Notification notification : notifications) {
			// getSavedIntent returns the intent wrapped in the notification's PendingIntent, which
			// is what a tap would deliver.
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			// Every pushed notification carries this category, whatever its action.
			assertTrue(intent.hasCategory("com.bridetro.talkingsmeshariki.push.NOTIFICATION"));
			// extra_push_id matches the id given to the push in its definition.
			if ("story".equals(intent.getStringExtra("extra_push_id"))) {
				story = intent;
			}
		}
		assertEquals("com.bridetro.talkingsmeshariki.ACTION_OPEN_MAGAZINE", story.getAction());
		assertEquals("A winter story: try the winter skin in the shop.", story.getStringExtra("story_message"));

		// the sale pushlet stored its price through the provider
		assertEquals(10, ProductManager.getInstance(mApp).getProduct("utensil.hat").getPriceCurrent(mApp));
	}

	@Test
	public void tappingTheStoryShowsItOnTheSceneAndOkOpensTheMagazine() throws Exception {
		final Launcher launcher = new Launcher();
		launcher.launch();
		// The full application starts first and is given up to 60000 to reach a started scene,
		// because the story dialog is shown on that scene.
		assertTrue("scene started", launcher.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return launcher.front() instanceof TalkingSmesharikiActivity
						&& ((TalkingSmesharikiActivity) launcher.front()).isSceneStarted();
			}
		}, 60000));
		Intent story = null;
		// The pushes are fetched only once the scene is running, so the story intent can be
		// delivered to the existing activity.
		for (Notification notification : fetchPushes()) {
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			if ("story".equals(intent.getStringExtra("extra_push_id"))) {
				story = intent;
			}
		}

		launcher.controller().newIntent(story); // the running singleTask scene receives the tap
		// The latest dialog must be showing and its message view must hold exactly the story text.
		assertTrue("story shown", launcher.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message) != null
						&& "A winter story: try the winter skin in the shop.".equals(
								((TextView) dialog.findViewById(R.id.message)).getText().toString());
			}
		}, 5000));
		// Clicking ok on the story dialog is what should put MagazineFragment into
		// fragment_container.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		final TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) launcher.front();
		assertTrue("magazine opened", launcher.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MagazineFragment;
			}
		}, 5000));
		activity.onBackPressed(); // the user closes the magazine, then the app
		// Gives the back press time to be handled before the launcher closes the app.
		launcher.run(200);
		launcher.close();
	}

	@Test
	public void notModifiedKeepsTheStoredPushesAndShowsNothingNew() throws Exception {
		fetchPushes();
		PushStorage storage = new PushStorage(mApp);
		// the stored file now differs from the server's; a 304 must leave it as it is
		FileWriter writer = new FileWriter(storage.getPushFile());
		// A single push, so that reloading the file can tell this content from the three pushes
		// the server sent.
		writer.write("<pushes><push id=\"welcome\" type=\"OPEN_APP\" message=\"hi\"/></pushes>");
		writer.close();

		// Still three notifications, all from the first fetch, since the 304 answer brings nothing
		// to post.
		assertEquals(3, fetchPushes().size());
		storage.loadFromFile();
		// Reloading finds only the hand-written push, so the file was not replaced.
		assertEquals(1, storage.getPushes().size());
	}

	@Test
	public void aSaleWithoutDatesIsSkippedAndItsPushKept() throws Exception {
		PushStorage storage = new PushStorage(mApp);
		FileWriter writer = new FileWriter(storage.getPushFile());
		// The sale gives a product and a price but no begin or end dates.
		writer.write("<pushes><push id=\"sale\" type=\"OPEN_APP\" message=\"hi\"><pushlet><sale>"
				+ "<product id=\"utensil.hat\" priceInCoins=\"10\"/></sale></pushlet></push></pushes>");
		writer.close();

		storage.loadFromFile();
		assertEquals(1, storage.getPushes().size());
		// The push itself still loads; only its sale pushlet is dropped, leaving the pushlet list
		// empty.
		assertTrue(storage.getPushes().get("sale").getPushlets().isEmpty());
	}

	@Test
	public void anEndedSaleLeavesTheListPrice() {
		ContentValues sale = new ContentValues();
		sale.put(DatabaseHelper.PRODUCT_ID_COL, "utensil.glasses");
		// The window ran from 20 s to 10 s before now, so the sale is already over when the price
		// is read.
		sale.put(DatabaseHelper.BEGIN_DATE_COL, System.currentTimeMillis() - 20000);
		sale.put(DatabaseHelper.END_DATE_COL, System.currentTimeMillis() - 10000);
		sale.put(DatabaseHelper.PRICE_COL, 1);
		// This time the row goes through the content provider's sales URI instead of SQLite
		// directly.
		mApp.getContentResolver().insert(TalkingSmesharikiContentProvider.buildUriForSales(), sale);

		// 10 is the list price of utensil.glasses, unchanged by the sale price of 1.
		assertEquals(10, ProductManager.getInstance(mApp).getProduct("utensil.glasses").getPriceCurrent(mApp));
	}
}
