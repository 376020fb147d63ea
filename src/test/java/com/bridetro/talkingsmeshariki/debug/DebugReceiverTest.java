/*
 * Sends each debug action as a broadcast and checks the state it changes: coin balance, purchased
 * products, reward and feedback status, preferences, installed animations, cartoon downloads,
 * offer updates, and handing a toast text to OfferWallService. The DebugBuild application in the
 * config lets plain sendBroadcast calls reach the receiver. send() adds the package prefix to
 * short action names and idles the main looper, so the receiver has run before the asserts.
 */
package com.bridetro.talkingsmeshariki.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.cartoons.download.CartoonDownloads;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.RewardStatus;
import com.bridetro.talkingsmeshariki.feedback.FeedbackStatus;
import com.bridetro.talkingsmeshariki.host.DebugBuild;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The debug actions, broadcast to the receiver that the Application of a debug build registers at
 * process start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugBuild.class)
public class DebugReceiverTest {

	/**
	 * Short action names get this prepended in send(); full names such as the DebugReceiver
	 * constants pass unchanged.
	 */
	private static final String PREFIX = "com.bridetro.talkingsmeshariki.debug.";

	private final Application app = RuntimeEnvironment.getApplication();

	private void send(String action) {
		app.sendBroadcast(new Intent(action.startsWith(PREFIX) ? action : PREFIX + action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void coinsAreAddedAndReset() {
		assertEquals(40, new CoinKeeper(app).getBalance());
		// Adds 100: 40 becomes 140, and the reset brings it back to the starting 40.
		send("ACTION_DAVANA_NAUDI");
		assertEquals(140, new CoinKeeper(app).getBalance());
		send("ACTION_RESET_NAUDI");
		assertEquals(40, new CoinKeeper(app).getBalance());
	}

	@Test
	public void purchasesRewardsFeedbackAndPreferencesAreReset() {
		ProductManager productManager = ProductManager.getInstance(app);
		Product paid = null;
		// Keeps the last UTENSIL product with a coin price, so the reset is tried on something
		// that had to be bought; paid stays null if there is none.
		for (Product product : productManager.getProducts(ProductCategory.UTENSIL)) {
			if (product.getPriceInCoins() > 0) {
				paid = product;
			}
		}
		// Each piece of state is first moved away from its default so the matching reset below has
		// something to undo.
		productManager.setProductPurchased(paid);
		new RewardStatus(app).setAsPending("youtube");
		new FeedbackStatus(app).setFeedback("fb", "facebook");
		new PreferencesHelper(app).setBoolean("FIRST_RUN", true);

		send("ACTION_RESET_NOPIRKTAS_PARTIKUMS");
		send("ACTION_RESET_DAVANAS_STATUS");
		send("ACTION_RESET_FEED_BACK_STATUS");
		send(DebugReceiver.ACTION_RESET_PREFERENCES);

		// After the resets the paid product is no longer available.
		assertFalse(productManager.isProductAvailable(paid));
		assertFalse(new RewardStatus(app).isPending("youtube"));
		assertFalse(new FeedbackStatus(app).hasFeedback("fb"));
		assertFalse(new PreferencesHelper(app).hasValue("FIRST_RUN"));
	}

	@Test
	public void downloadsAndOffersAreResetAndTheToastIsHandedToTheService() {
		new AuxAnimationManager(app).setInstalled("jump");
		new CartoonDownloads(app).put("cartoon");
		// offer_updates set to false is the changed state; ACTION_RESET_OFFERS brings
		// hasOfferUpdates back to true.
		new PreferencesHelper(app).setBoolean("offer_updates", false);

		send(DebugReceiver.ACTION_RESET_DOWNLOADS);
		send("ACTION_RESET_OFFERS");
		assertFalse(new AuxAnimationManager(app).isInstalled("jump"));
		assertFalse(new CartoonDownloads(app).containsId("cartoon"));
		assertTrue(new PreferencesHelper(app).hasOfferUpdates());

		// The receiver passes the toast text on by starting OfferWallService with the same extra.
		app.sendBroadcast(new Intent(DebugReceiver.ACTION_SHOW_TOAST).putExtra(OfferWallService.EXTRA_TOAST_TEXT, "hello"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OfferWallService.class.getName(), started.getComponent().getClassName());
		assertEquals("hello", started.getStringExtra(OfferWallService.EXTRA_TOAST_TEXT));
	}
}
