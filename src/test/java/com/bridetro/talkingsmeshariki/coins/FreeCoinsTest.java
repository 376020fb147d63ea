/*
 * Covers coins granted outside purchases: Tapjoy points turned into coins when CoinRefillActivity
 * resumes, the offerwall refill method, and a pending reward paid once through RefillManager. Each
 * test starts StandInServer and connects Tapjoy before anything else. Balances start at 40, and
 * bonus popups are read as toasts whose caption view holds the text.
 */
package com.bridetro.talkingsmeshariki.coins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.OfferWallActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FreeCoinsTest {

	/**
	 * Robolectric gives each test a fresh application, so every test starts from a balance of 40.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void connect() {
		StandInServer.start();
		// as TalkingSmesharikiActivity.onCreate does when tapjoy_enabled; the account holds 0 points
		TapjoyConnect.requestTapjoyConnect(mApp, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as popups and balance updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String popupCaption() {
		// The popup is a toast with a custom view, so its text is read from R.id.caption, not from
		// the toast's own text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.caption)).getText().toString();
	}

	@Test
	public void tapjoyPointsBecomeCoinsWithABonusPopupOnResume() {
		// The 25 points exist before the activity; setup() runs create and resume, and the resume
		// turns them into coins: 40 + 25 = 65.
		TapjoyConnect.getTapjoyConnectInstance().grantTapPoints(25);
		ActivityController<CoinRefillActivity> refill = Robolectric.buildActivity(CoinRefillActivity.class).setup();
		idle();
		assertEquals(65, new CoinKeeper(mApp).getBalance());
		assertEquals("65", ((TextView) refill.get().findViewById(R.id.balance)).getText().toString());
		assertEquals("+ 25 coins", popupCaption());

		// the points were spent: the next resume grants nothing
		refill.pause().resume();
		idle();
		assertEquals(65, new CoinKeeper(mApp).getBalance());
		// Still one toast in total, so the second resume showed no popup.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void zeroPointsGiveNoCoinsAndNoPopup() {
		Robolectric.buildActivity(CoinRefillActivity.class).setup();
		idle();
		assertEquals(40, new CoinKeeper(mApp).getBalance());
		// With no points the balance stays at 40 and no toast is shown.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void theOfferwallMethodShowsTapjoyOffersAndTheOwnOfferWall() {
		CoinRefillActivity activity = Robolectric.buildActivity(CoinRefillActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.refill_methods_grid);
		int position = 0;
		// Finds the offerwall method by its id instead of assuming its place in the grid.
		while (!((RefillMethod) grid.getItemAtPosition(position)).getMethodId().equals("offerwall")) {
			position++;
		}
		// No view is passed, only the position and an id equal to it.
		grid.performItemClick(null, position, position);
		// One tap shows Tapjoy's offers once and also starts OfferWallActivity.
		assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getOffersShown());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfferWallActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void aPendingRewardIsPaidOnceThenMarkedDone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// youtube is marked pending first, the state in which RefillManager pays it.
		RewardStatus status = new RewardStatus(activity);
		status.setAsPending("youtube");
		RefillManager manager = new RefillManager(activity, new CoinKeeper(activity));
		final List<RefillMethod> told = new ArrayList<RefillMethod>();
		// Every notification is recorded, so the count shows how often the listener fires.
		manager.setListener(told::add);
		RefillMethod youtube = manager.getRefillMethod("youtube");

		// as UploadDialog.rewardUserIfNeeded does after an upload
		manager.onPendingRefill(youtube);
		// Posts the bonus popup with the method's reward amount, which the caption check below
		// reads as 50.
		activity.runOnUiThread(new OfferWallService.CoinBonusPopupRunnable(activity, youtube.getRewardAmount()));
		idle();
		// 40 + 50 = 90, and the method is then marked completed.
		assertEquals(90, new CoinKeeper(mApp).getBalance());
		assertTrue(status.isCompleted("youtube"));
		assertEquals(youtube, told.get(0));
		assertEquals("+ 50 coins", popupCaption());

		// A second call on the completed method pays nothing and does not tell the listener again.
		manager.onPendingRefill(youtube);
		idle();
		assertEquals(90, new CoinKeeper(mApp).getBalance());
		assertEquals(1, told.size());
	}
}
