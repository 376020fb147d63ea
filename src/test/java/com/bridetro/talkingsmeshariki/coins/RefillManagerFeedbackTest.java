/*
 * Runs the social feedback refill methods end to end: RefillManager opens a feedback form as a
 * dialog, send() fills and submits it, and the post lands on the Facebook Graph or VK wall
 * endpoints, which the test reads back over HTTP with get(). A successful post adds the reward to
 * the 40 starting coins, tells the listener, stores the method id in the FeedbackStatus
 * preferences and clears the pending state. A cancelled sign-in, a lost connection or a refused
 * post must leave all of that unchanged. Results arrive later, so await() idles the main looper
 * and sleeps until its condition holds.
 */
package com.bridetro.talkingsmeshariki.coins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.feedback.FbFeedSender;
import com.bridetro.talkingsmeshariki.feedback.SocialFeedbackController;
import com.bridetro.talkingsmeshariki.host.WebViewHost;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RefillManagerFeedbackTest {

	private Activity mActivity;
	private CoinKeeper mCoins;
	private RefillManager mManager;
	/**
	 * Method ids in the order the listener is told of them; assertRewarded checks the first.
	 */
	private final List<String> mRefilled = new ArrayList<String>();

	@Before
	public void setUp() {
		StandInServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mCoins = new CoinKeeper(mActivity);
		mManager = new RefillManager(mActivity, mCoins);
		mManager.setListener(new RefillManager.RefillListener() {
			@Override
			public void onRefill(RefillMethod refillMethod) {
				mRefilled.add(refillMethod.getMethodId());
			}
		});
	}

	@After
	public void tearDown() {
		// A system property outlives the test, so it is cleared here to keep the cancel answer
		// from reaching the next test.
		System.clearProperty(Facebook.DIALOG_ANSWER);
	}

	@Test
	public void facebookFeedbackIsPostedToTheWallAndRewarded() throws Exception {
		// nanoTime makes the message unique, so the wall check cannot match a post left by an
		// earlier test.
		String message = "Facebook feedback " + System.nanoTime();
		mManager.refillWith(mManager.getRefillMethod("facebook"));
		send(message, R.string.facebook_feedback_title);
		// A reward of 20 on top of 40 gives 60.
		await(() -> mCoins.getBalance() == 60);
		assertTrue(get("https://graph.facebook.com/100001/feed").contains("\"message\":\"" + message + "\""));
		assertRewarded("facebook", 20);
		// the post links the store page with the Facebook referrer
		assertTrue(get("https://graph.facebook.com/100001/feed").contains("referrer=utm_source%3Dfacebook"));
	}

	@Test
	public void vkFeedbackSignsInThroughTheDialogAndIsPostedToTheWall() throws Exception {
		String message = "VK feedback " + System.nanoTime();
		mManager.refillWith(mManager.getRefillMethod("vkontakte"));
		send(message, R.string.vkontakte_feedback_title);
		// The latest dialog is now the VK sign-in; its web view is handed to WebViewHost.browse.
		WebViewHost.browse(WebViewHost.webViewOf(ShadowDialog.getLatestDialog()));
		await(() -> mCoins.getBalance() == 60);
		String wall = get("https://api.vkontakte.ru/method/wall.get?owner_id=1001");
		assertTrue(wall.contains("\"text\":\"" + message + "\""));
		assertTrue(wall.contains("photo-43460617_291555082,https:"));
		assertRewarded("vkontakte", 20);
	}

	@Test
	public void storeReviewOpensTheMarketAndIsRewardedOnlyOnce() throws Exception {
		RefillMethod market = mManager.getRefillMethod("market");
		// launch() opens the store page for the app's package, and the reward below is paid with
		// no further answer from the store.
		mManager.launch(market);
		Intent review = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("market://details?id=com.bridetro.talkingsmeshariki", review.getDataString());
		shadowOf(Looper.getMainLooper()).idle();
		// A reward of 30 brings the balance to 70.
		assertRewarded("market", 30);

		// feedback already given: no second store visit, no second reward
		mManager.launch(market);
		shadowOf(Looper.getMainLooper()).idle();
		// The second launch starts no activity.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		// Still 40 + 30.
		assertEquals(70, mCoins.getBalance());
		assertEquals(1, mRefilled.size());
	}

	@Test
	public void cancelledSignInPostsNothingAndPaysNothing() throws Exception {
		// The sign-in is answered with cancel through this property, which tearDown clears.
		System.setProperty(Facebook.DIALOG_ANSWER, "cancel");
		String message = "Cancelled " + System.nanoTime();
		mManager.refillWith(mManager.getRefillMethod("facebook"));
		send(message, R.string.facebook_feedback_title);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(get("https://graph.facebook.com/100001/feed").contains(message));
		assertNotRewarded("facebook");
		// The method stays pending after the cancel.
		assertTrue(mManager.isRefillPending("facebook"));
	}

	@Test
	public void feedbackClosedOnceCanBeGivenOnTheSameController() throws Exception {
		// Built directly, outside RefillManager, so one controller serves both attempts.
		SocialFeedbackController controller = new SocialFeedbackController(mActivity, StatisticsManager.getInstance(mActivity));
		controller.postFeedback("facebook", SocialFeedbackController.FeedbackType.FACEBOOK);
		// The first form is closed with its close button, without sending.
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
		controller.postFeedback("facebook", SocialFeedbackController.FeedbackType.FACEBOOK);
		send("Second try " + System.nanoTime(), R.string.facebook_feedback_title);
		// Only the second attempt is sent; the test holds if the same controller records that
		// feedback.
		await(() -> controller.getFeedbackStatus().hasFeedback("facebook"));
	}

	@Test
	public void noConnectionShowsTheNetworkErrorAndPaysNothing() throws Exception {
		String message = "Offline " + System.nanoTime();
		mManager.refillWith(mManager.getRefillMethod("vkontakte"));
		send(message, R.string.vkontakte_feedback_title);
		// The sign-in dialog is kept before the network goes away so its closing can be checked.
		Dialog signIn = ShadowDialog.getLatestDialog();
		// A null active network means no connection from here on; the form was already sent before
		// it.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WebViewHost.browse(WebViewHost.webViewOf(signIn));
		shadowOf(Looper.getMainLooper()).idle();
		// The sign-in dialog is dismissed and the internet error toast is shown instead.
		assertFalse(signIn.isShowing());
		assertEquals(mActivity.getString(R.string.internet_error_message), ShadowToast.getTextOfLatestToast());
		assertFalse(get("https://api.vkontakte.ru/method/wall.get?owner_id=1001").contains(message));
		assertNotRewarded("vkontakte");
	}

	@Test
	public void refusedPostShowsThePostErrorAndPaysNothing() throws Exception {
		// the same status posted before: the Graph server refuses a duplicate
		String message = "Said twice " + System.nanoTime();
		// The same message text goes out before the app tries to post it.
		postDirectly(message);
		mManager.refillWith(mManager.getRefillMethod("facebook"));
		send(message, R.string.facebook_feedback_title);
		// The post error toast is the sign that the second post was refused.
		await(() -> mActivity.getString(R.string.feedback_post_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNotRewarded("facebook");
	}

	/** Types the message into the feedback form and presses send. */
	private void send(String message, int title) {
		Dialog form = ShadowDialog.getLatestDialog();
		// The title confirms which network's form is showing before anything is typed.
		assertEquals(mActivity.getString(title), ((TextView) form.findViewById(R.id.feedback_title)).getText().toString());
		((EditText) form.findViewById(R.id.feedback_content)).setText(message);
		form.findViewById(R.id.btn_feedback_send).performClick();
	}

	private void assertRewarded(String methodId, int reward) {
		// Exactly this method's reward was paid: the balance is 40 + reward.
		assertEquals(40 + reward, mCoins.getBalance());
		// The first id the listener got belongs to this method.
		assertEquals(methodId, mRefilled.get(0));
		// FeedbackStatus stores one key per method id.
		assertTrue(mActivity.getSharedPreferences("FeedbackStatus", Context.MODE_PRIVATE).contains(methodId));
		assertFalse(mManager.isRefillPending(methodId));
		TextView bonus = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.caption);
		// The popup caption contains the reward number, such as 20.
		assertTrue(bonus.getText().toString().contains(Integer.toString(reward)));
	}

	private void assertNotRewarded(String methodId) {
		assertEquals(40, mCoins.getBalance());
		assertTrue(mRefilled.isEmpty());
		assertFalse(mActivity.getSharedPreferences("FeedbackStatus", Context.MODE_PRIVATE).contains(methodId));
	}

	/** Another client of the same person posts the status first. */
	private void postDirectly(String message) throws Exception {
		// Uses its own Facebook instance instead of the app's controller, so this post touches
		// neither RefillManager nor FeedbackStatus.
		final Facebook facebook = new Facebook("100000000000009");
		// Collects whichever callback fires: the bundle on success, the error, or "cancel".
		final List<Object> answers = new ArrayList<Object>();
		// Request code -1, with the app's FACEBOOK_PERMISSIONS.
		facebook.authorize(mActivity, FbFeedSender.FACEBOOK_PERMISSIONS, -1, new Facebook.DialogListener() {
			@Override
			public void onLoginComplete(Bundle values) {
				answers.add(values);
			}

			@Override
			public void onFacebookLoginError(FacebookError e) {
				answers.add(e);
			}

			@Override
			public void onLoginError(DialogError e) {
				answers.add(e);
			}

			@Override
			public void onLoginCancel() {
				answers.add("cancel");
			}
		});
		// Any answer ends the wait, even an error; the request below then shows whether sign-in
		// worked.
		await(() -> !answers.isEmpty());
		Bundle status = new Bundle();
		status.putString("message", message);
		// The Graph answer for a created post contains an id field.
		assertTrue(facebook.request("me/feed", status, "POST").contains("\"id\""));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 1000 rounds of idling plus a 10 ms sleep, about 10 seconds, then a final check
		// that fails the test if the condition still does not hold.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Stops when read returns -1 at the end of the stream; with an 8192-byte buffer read
			// never returns 0.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// Decoded as UTF-8 so the message text compares exactly.
			return out.toString("UTF-8");
		}
	}
}
