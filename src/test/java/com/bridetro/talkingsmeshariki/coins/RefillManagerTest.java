/*
 * Checks that buying a coin pack through RefillManager asks Google Play for the right product, and
 * that the cancelled purchase that follows leaves the balance alone. The product id and meta info
 * sent are read as static fields of GoogleActivitySupport after startBilling.
 */
package com.bridetro.talkingsmeshariki.coins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.bridetro.talkingsmeshariki.host.BillingHost;
import com.bridetro.talkingsmeshariki.purchases.MonetizationManager;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RefillManagerTest {

	@Test
	public void buyWithInAppPurchaseAsksGooglePlayForTheCoinPack() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		BillingHost.install(app);
		// Clears the MonetizationManager singleton so this test builds its own.
		ReflectionHelpers.setStaticField(MonetizationManager.class, "sInstance", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CoinKeeper coins = new CoinKeeper(app);
		RefillManager refillManager = new RefillManager(activity, coins);

		// For coins_1000 the meta info sent is refill#1000, as asserted below.
		refillManager.buyWith(refillManager.getRefillMethod("coins_1000"), "1000 coins");
		BillingHost.startBilling(activity);
		assertEquals("coins_1000", GoogleActivitySupport.productId);
		assertEquals("refill#1000", GoogleActivitySupport.metaInfo);
		// the Play stand-in as it starts does not sell
		BillingHost.awaitEvent(app, BillingService.ACTION_CANCELLED);
		// No coins were added: the balance is still the starting 40.
		assertEquals(40, coins.getBalance());
	}
}
