/*
 * Drives MonetizationManager's coin purchases end to end under Robolectric. purchaseInApp queues a
 * purchase, BillingHost opens the billing screen and feeds it the answer from PlayBilling, and the
 * test waits for the BillingService broadcast whose paymentState extra holds the verdict. setUp
 * starts StandInServer, installs billing into the application, lowers TransactionInfoGetter's
 * static HTTP pacing and clears the manager singleton, so each test builds a manager on its own
 * activity. Coin effects are read through a CoinKeeper on the same application, and the library's
 * Monetization object is taken by reflection to query transaction records and tariffs.
 */
package com.bridetro.talkingsmeshariki.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.host.BillingHost;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.MonetizationInitializer;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.TransactionInfo;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
import net.wellevo.lib.googleinappv3.Purchase;
import net.wellevo.lib.googleinappv3.TransactionInfoGetter;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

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
public class MonetizationManagerTest {

	private Application mApp;
	/**
	 * Returned by BillingHost.install; sell() prepares a sale and pay() produces the billing
	 * result intent handed back to the billing screen.
	 */
	private PlayBilling mPlay;
	private Activity mActivity;
	private MonetizationManager mManager;
	private CoinKeeper mCoins;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mPlay = BillingHost.install(mApp);
		// These fields are static, so the shorter checking pause and timeout stay in force for
		// every later test in the same JVM.
		TransactionInfoGetter.minHttpCheckingTimeBeforeCalls = 200;
		TransactionInfoGetter.httpCheckingTimeout = 3000;
		// Without this reset the cached manager would keep the previous test's activity and state.
		ReflectionHelpers.setStaticField(MonetizationManager.class, "sInstance", null);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mManager = MonetizationManager.getInstance(mActivity);
		mCoins = new CoinKeeper(mApp);
	}

	@Test
	public void unpaidPurchaseIsCancelledAndAddsNoCoins() throws Exception {
		int balance = mCoins.getBalance();
		// No mPlay.sell() comes first here, unlike in buy(), and the flow is expected to end in
		// ACTION_CANCELLED.
		mManager.purchaseInApp("coins_100", null, "refill#100", mActivity);
		BillingHost.startBilling(mActivity);
		Intent event = BillingHost.awaitEvent(mApp, BillingService.ACTION_CANCELLED);
		// The event carries the PaymentState as its ordinal; -1 is only the default for a missing
		// extra.
		assertEquals(PaymentState.CANCELLED.ordinal(), event.getIntExtra("paymentState", -1));
		assertEquals(balance, mCoins.getBalance());
	}

	@Test
	public void confirmedPurchaseAddsCoinsOnce() throws Exception {
		int balance = mCoins.getBalance();
		Intent confirmed = buy("coins_100", "refill#100", null);
		assertEquals(PaymentState.PURCHASE_CONFIRMED.ordinal(), confirmed.getIntExtra("paymentState", -1));
		// coins_100 credits exactly 100 coins: with a starting balance of 40 this must read 140.
		assertEquals(balance + 100, mCoins.getBalance());
		assertEquals("com.bridetro.talkingsmeshariki.ACTION_COINS_UPDATED",
				shadowOf(mApp).getBroadcastIntents().get(0).getAction());
		// a restore sends the confirmation again
		Robolectric.buildService(BillingService.class, confirmed).create().startCommand(0, 2);
		assertEquals(0, mManager.doTransactionRestore());
		assertEquals(balance + 100, mCoins.getBalance());
	}

	@Test
	public void purchaseTheServerCallsFraudAddsNoCoins() throws Exception {
		int balance = mCoins.getBalance();
		// The payload inside the purchase data is rewritten from refill#100 to refill#100000
		// before it is returned, so the purchase no longer matches what was sent.
		Intent event = buy("coins_100", "refill#100", "refill#100000");
		assertEquals(PaymentState.UNABLE_TO_RECEIVE_CONFIRM.ordinal(), event.getIntExtra("paymentState", -1));
		assertEquals(balance, mCoins.getBalance());
		Monetization monetization = ReflectionHelpers.getField(mManager, "mMonetization");
		// The tampered order is not recorded as a valid transaction either, on top of adding no
		// coins.
		assertFalse(monetization.checkTransaction(((Purchase) event.getSerializableExtra("purchase")).getOrderId()));
	}

	@Test
	public void libraryCallsAndStartUpSyncAnswerFromTheServer() throws Exception {
		// nanoTime makes the account name unique to this run.
		String account = "buyer" + System.nanoTime() + "@example.com";
		shadowOf(AccountManager.get(mApp)).addAccount(new Account(account, "com.google"));
		String orderId = ((Purchase) buy("coins_300", "refill#300", null).getSerializableExtra("purchase")).getOrderId();
		Monetization monetization = ReflectionHelpers.getField(mManager, "mMonetization");
		assertTrue(monetization.checkTransaction(orderId));
		assertFalse(monetization.checkTransaction("GPA.unknown"));
		// Lookup by meta info matches the payload given at purchase; refill#1000 was never bought
		// in this test.
		assertTrue(monetization.checkTransactionByMetaInfo("refill#300"));
		assertFalse(monetization.checkTransactionByMetaInfo("refill#1000"));
		assertTrue(monetization.getLostConfirmations().isEmpty());
		assertTrue(monetization.confirmTransaction(orderId));
		assertFalse(monetization.confirmTransaction("GPA.unknown"));

		// a new install: the start-up sync brings back the server's record and the tariffs
		mApp.deleteDatabase("transaction_storage.db");
		ReflectionHelpers.setStaticField(TransactionStorageManager.class, "allTransactionsAreRestored", false);
		new MonetizationInitializer(mApp);
		// The sync runs in the background, so this polls up to 100 times with 100 ms sleeps, about
		// 10 s in total, until both the transaction and the tariff appear.
		for (int i = 0; i < 100 && (find(monetization, orderId) == null || monetization.findTariff("coins_300") == null); i++) {
			Thread.sleep(100);
		}
		TransactionInfo restored = find(monetization, orderId);
		assertTrue(restored.isMoneyCharged());
		assertEquals("refill#300", restored.getMetaInfo());
		assertEquals("coins_300", restored.getProductName());
		assertNotNull(monetization.findTariff("coins_300"));
		// findTariffByGoogleId resolves a tariff by its Google product id, which equals the tariff
		// id for coins_1000.
		assertEquals("coins_1000", monetization.findTariffByGoogleId("coins_1000").getTariffId());
	}

	/**
	 * Linear scan of every stored transaction by id; returns null when none matches, and orderId
	 * must be non-null because equals is called on it.
	 */
	private static TransactionInfo find(Monetization monetization, String orderId) {
		for (TransactionInfo transaction : monetization.getAllTransactions()) {
			if (orderId.equals(transaction.getTransactionId())) {
				return transaction;
			}
		}
		return null;
	}

	/** Buys with the stand-in selling, the payload tampered on the way when given; returns the server's verdict event. */
	private Intent buy(String sku, String payload, String tamperedPayload) throws Exception {
		// Must come before purchaseInApp so that the billing screen opened next finds a sale to
		// complete.
		mPlay.sell();
		mManager.purchaseInApp(sku, null, payload, mActivity);
		GoogleActivitySupport billingScreen = BillingHost.startBilling(mActivity);
		Intent answer = mPlay.pay();
		if (tamperedPayload != null) {
			// String.replace swaps every occurrence of the payload inside the purchase JSON, not
			// only the developer payload field.
			answer.putExtra("INAPP_PURCHASE_DATA", answer.getStringExtra("INAPP_PURCHASE_DATA").replace(payload, tamperedPayload));
		}
		BillingHost.answer(billingScreen, Activity.RESULT_OK, answer);
		// ACTION_NOTIFIED_SDK_SERVER is the event that follows the server's answer; its
		// paymentState tells confirmed from unconfirmed.
		return BillingHost.awaitEvent(mApp, BillingService.ACTION_NOTIFIED_SDK_SERVER);
	}
}
