/*
 * Drives the cartoons magazine through the real main activity under Robolectric. Each test starts
 * StandInServer, installs billing through BillingHost, launches the activity with Launcher and
 * waits for the scene before tapping anything. The helpers read the live screen on every call,
 * going from activity() through the grid to a CartoonView cell, so they keep working after the
 * activity is recreated. Every wait goes through mLauncher.runUntil with a time limit, and its
 * result is asserted true, so a timeout fails the test instead of letting it run on. The purchase
 * test calls sell() on mPlay before the tap and hands pay()'s result to the billing screen.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.cartoons.view.CartoonView;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.host.BillingHost;
import com.bridetro.talkingsmeshariki.host.Launcher;

import java.io.File;

import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
import net.wellevo.lib.googleinappv3.TransactionInfoGetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlayBilling;
import standin.StandInServer;

/** The cartoons magazine as the main screen's button opens it. */
@RunWith(RobolectricTestRunner.class)
public class CartoonsMagazineTest {

	/**
	 * Asked for the front activity on each activity() call, so a recreated activity is picked up
	 * instead of a stale one.
	 */
	private Launcher mLauncher;
	/**
	 * The billing handle BillingHost.install returns; only the purchase test calls sell() and
	 * pay() on it.
	 */
	private PlayBilling mPlay;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// A static field, so it is set before the launch for the app's billing code to see it from
		// the start.
		TransactionInfoGetter.minHttpCheckingTimeBeforeCalls = 200;
		mPlay = BillingHost.install(RuntimeEnvironment.getApplication());
		mLauncher = new Launcher();
		mLauncher.launch();
		// Nothing may touch the scene before isSceneStarted is true; 30000 is the limit given to
		// runUntil, and the assert turns a timeout into a setup failure.
		assertTrue(mLauncher.runUntil(() -> activity().isSceneStarted(), 30000));
	}

	@After
	public void tearDown() throws Exception {
		// the user closes the magazine, then the app (its recorder would outlive the test)
		if (activity().findViewById(R.id.btn_magazine_all) != null) {
			activity().findViewById(R.id.btn_close).performClick();
			// Idling the main looper runs the work the close posted before the launcher shuts
			// down.
			shadowOf(Looper.getMainLooper()).idle();
		}
		mLauncher.close();
	}

	@Test
	public void catalogueShowsTheCartoonsWithTheirIconsAndOffersARestore() throws Exception {
		openMagazine();
		// The catalogue served holds three cartoons, and the first starts with its purchase button
		// showing.
		assertEquals(3, grid().getCount());
		assertTrue(cell(0).isPurchaseVisible());
		// Icons arrive later, so the pixel is polled; iconPixel gives 0 until a bitmap is set, and
		// 0 is black, which near() rejects for both colours checked here (red is off by 198 for
		// the first, green by 131 for the second).
		assertTrue(mLauncher.runUntil(() -> near(iconPixel(0), 0xC62828), 10000));
		assertTrue(mLauncher.runUntil(() -> near(iconPixel(2), 0x00838F), 10000));
		// The restore offer is found by its fragment tag, ConfirmationDialogFragment.
		assertTrue(mLauncher.runUntil(() -> dialog("ConfirmationDialogFragment") != null, 5000));
	}

	@Test
	public void catalogueThatCannotBeHadShowsTheErrorAlert() throws Exception {
		// A plain file takes the name of the cartoons directory under the external files dir; with
		// it there, opening the magazine ends in the error alert checked below.
		new File(activity().getExternalFilesDir(null), CartoonsHelper.CARTOONS_DIR_NAME).createNewFile();
		// Clicks the button directly rather than calling openMagazine, which would wait for a
		// third cell.
		activity().findViewById(R.id.btn_cartoons).performClick();
		assertTrue(mLauncher.runUntil(() -> dialog("AlertDialogFragment") != null, 10000));
		assertEquals(activity().getString(R.string.unknown_error_try_again_later), message("AlertDialogFragment"));
	}

	@Test
	public void screenRecreatedWhileTheCatalogueIsShownCarriesOn() throws Exception {
		openMagazine();
		assertTrue(mLauncher.runUntil(() -> dialog("ConfirmationDialogFragment") != null, 5000));
		// The restore offer is answered with cancel before the recreate, so recreation is tested
		// with only the catalogue showing.
		dialog("ConfirmationDialogFragment").getView().findViewById(R.id.cancel).performClick();
		mLauncher.controller().recreate();
		// run(500) lets the recreated activity settle; the main screen's cartoons button being
		// shown afterwards is the sign that recreation did not fail.
		mLauncher.run(500);
		assertTrue(activity().findViewById(R.id.btn_cartoons).isShown());
	}

	@Test
	public void boughtCartoonOffersItsDownload() throws Exception {
		openMagazine();
		mPlay.sell();
		tap(0);
		// startBilling returns the billing screen the tap launched; answering it with RESULT_OK
		// and pay()'s data completes the purchase of the cartoon at position 0.
		GoogleActivitySupport billingScreen = BillingHost.startBilling(activity());
		BillingHost.answer(billingScreen, Activity.RESULT_OK, mPlay.pay());
		assertTrue(mLauncher.runUntil(() -> cell(0).isDownloadVisible(), 15000));
		// Only the bought cartoon changes: its neighbour at position 1 still offers the purchase.
		assertTrue(cell(1).isPurchaseVisible());
	}

	@Test
	public void restoreWithNothingBoughtReportsNone() throws Exception {
		openMagazine();
		assertTrue(mLauncher.runUntil(() -> dialog("ConfirmationDialogFragment") != null, 5000));
		dialog("ConfirmationDialogFragment").getView().findViewById(R.id.ok).performClick();
		assertTrue(mLauncher.runUntil(() -> dialog("AlertDialogFragment") != null, 10000));
		assertEquals(activity().getString(R.string.no_purchased_items_found), message("AlertDialogFragment"));
	}

	@Test
	public void downloadedCartoonPlaysAndIsListedAsMine() throws Exception {
		// Cartoon "2" is marked purchased straight through the content provider before the
		// magazine opens, with no billing; it shows as the second cell, position 1.
		ContentValues purchased = new ContentValues();
		purchased.put("purchased", true);
		activity().getContentResolver().update(TalkingSmesharikiContentProvider.buildUriForCartoonId("2"), purchased, null, null);
		openMagazine();
		assertTrue(cell(1).isDownloadVisible());
		tap(1);
		// The progress view shows as soon as the tap starts the download.
		assertEquals(View.VISIBLE, cell(1).findViewById(R.id.progress).getVisibility());
		// Robolectric hands every cell every download's status (it ignores the tag categories), so
		// wait for the grid the provider's change brings
		assertTrue(mLauncher.runUntil(() -> cell(1).isPlaybackVisible() && cell(0).isPurchaseVisible(), 15000));
		File film = new File(activity().getExternalFilesDir(null), "cartoons/2.mp4");
		// 1704 is the byte length the test expects for the downloaded film, so a short write fails
		// here.
		assertEquals(1704, film.length());

		// A second tap on the downloaded cartoon plays it: the activity starts a VIEW intent for
		// the local mp4 file.
		tap(1);
		Intent play = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(film), play.getData());
		assertEquals("video/mp4", play.getType());

		activity().findViewById(R.id.btn_magazine_mine).performClick();
		// The Mine tab lists only cartoon 2; the wait checks both the adapter count and that cell
		// 0 has been laid out.
		assertTrue(mLauncher.runUntil(() -> grid().getCount() == 1 && cell(0) != null, 10000));
		// Each cell carries its cartoon id as the view tag.
		assertEquals("2", cell(0).getTag());
	}

	private TalkingSmesharikiActivity activity() {
		// Read afresh on every call so helpers follow a recreated activity.
		return (TalkingSmesharikiActivity) mLauncher.front();
	}

	private void openMagazine() throws Exception {
		activity().findViewById(R.id.btn_cartoons).performClick();
		// The catalogue counts as open once the third cell exists; cell() returns null while the
		// grid is absent, so polling before the magazine opens does not throw.
		assertTrue(mLauncher.runUntil(() -> cell(2) != null, 10000));
	}

	private GridView grid() {
		return (GridView) activity().findViewById(R.id.cartoons_grid);
	}

	private CartoonView cell(int position) {
		GridView grid = grid();
		// getChildAt indexes laid-out child views, so it is null when the grid is not on screen or
		// that child is not laid out yet.
		return grid == null ? null : (CartoonView) grid.getChildAt(position);
	}

	private void tap(int position) {
		// performItemClick runs the grid's item-click listener with this cell and position, as a
		// user tap would; the id passed is 0.
		grid().performItemClick(cell(position), position, 0);
	}

	private int iconPixel(int position) {
		// Returns 0 while the icon has no bitmap drawable, so callers can poll without a
		// ClassCastException.
		if (!(((ImageView) cell(position).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		// Samples the pixel at x 4, y 4 of the icon's bitmap.
		return ((BitmapDrawable) ((ImageView) cell(position).findViewById(R.id.icon)).getDrawable()).getBitmap().getPixel(4, 4);
	}

	/** The icons are scaled and stored in 16 bits: their colours come back near the file's. */
	private static boolean near(int pixel, int rgb) {
		// Each channel must be within 15 of the expected colour: 0xC62828 read back as 0xC52424
		// differs by 1, 4 and 4 and passes, while 0 differs by 198 on red and fails.
		return Math.abs(Color.red(pixel) - Color.red(rgb)) < 16 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 16
				&& Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 16;
	}

	private DialogFragment dialog(String tag) {
		// Null when no fragment with that tag is attached, which the runUntil polls rely on.
		return (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(tag);
	}

	private String message(String dialogTag) {
		// Assumes the dialog is attached and its layout has R.id.message; a missing dialog throws
		// NullPointerException here.
		return ((TextView) dialog(dialogTag).getView().findViewById(R.id.message)).getText().toString();
	}
}
