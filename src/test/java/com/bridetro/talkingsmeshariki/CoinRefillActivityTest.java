/*
 * Runs CoinRefillActivity under Robolectric with StandInServer and PlayBilling behind BillingHost.
 * The tests check the refill grid, the balance shown, and that the balance refreshes after a coin
 * update or a Google Play purchase. setUp runs before each test and resets the shared state those
 * flows touch.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.CoinsUpdateReceiver;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.host.BillingHost;
import com.bridetro.talkingsmeshariki.purchases.MonetizationManager;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
import net.wellevo.lib.googleinappv3.TransactionInfoGetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.PlayBilling;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoinRefillActivityTest {

	private Application mApp;
	private PlayBilling mPlay;

	@Before
	public void setUp() {
		StandInServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mPlay = BillingHost.install(mApp);
		// The field is static, so the value 200 also holds for every later test in the same JVM.
		TransactionInfoGetter.minHttpCheckingTimeBeforeCalls = 200;
		// Clears the static singleton so that no MonetizationManager from an earlier test is
		// reused.
		ReflectionHelpers.setStaticField(MonetizationManager.class, "sInstance", null);
	}

	@Test
	public void listsRefillMethodsWithTheBalanceAndRefreshesOnCoinsUpdate() {
		CoinRefillActivity activity = Robolectric.buildActivity(CoinRefillActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.refill_methods_grid);
		TextView balance = (TextView) activity.findViewById(R.id.balance);
		// Nine methods, from coins_100 at index 0 to offerwall at index 8.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("coins_100", ((RefillMethod) grid.getAdapter().getItem(0)).getMethodId());
		assertEquals("offerwall", ((RefillMethod) grid.getAdapter().getItem(8)).getMethodId());
		assertEquals("40", balance.getText().toString());

		// The label shows 45 (40 + 5) only after the CoinsUpdateReceiver broadcast is delivered,
		// which happens when the main looper is idled.
		new CoinKeeper(mApp).addCoins(5);
		mApp.sendBroadcast(CoinsUpdateReceiver.getIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45", balance.getText().toString());
	}

	@Test
	public void coinPackBoughtWithGooglePlayShowsInTheBalance() throws Exception {
		mPlay.sell();
		CoinRefillActivity activity = Robolectric.buildActivity(CoinRefillActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.refill_methods_grid);
		TextView balance = (TextView) activity.findViewById(R.id.balance);
		shadowOf(grid).performItemClick(1);
		GoogleActivitySupport billingScreen = BillingHost.startBilling(activity);
		// Answers the billing screen with RESULT_OK and the data from mPlay.pay().
		BillingHost.answer(billingScreen, Activity.RESULT_OK, mPlay.pay());
		// Waits for ACTION_NOTIFIED_SDK_SERVER so that the balance is read only after that step
		// has finished.
		BillingHost.awaitEvent(mApp, BillingService.ACTION_NOTIFIED_SDK_SERVER);
		// The starting 40 plus 300 coins from the pack gives 340.
		assertEquals("340", balance.getText().toString());
	}
}
