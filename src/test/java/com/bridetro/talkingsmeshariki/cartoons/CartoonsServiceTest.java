/*
 * Drives CartoonsService, the content provider and the MonetizationManager purchase flow without
 * any screen. Started services are driven by mPump: run() starts one, pumps it and returns the
 * last broadcast, while purchase state is read back from the provider's cartoon rows, where
 * "purchased" comes back as the string "true" or "false". Each test clears the MonetizationManager
 * singleton first, so no manager from an earlier test is reused.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.host.BillingHost;
import com.bridetro.talkingsmeshariki.host.ServicePump;
import com.bridetro.talkingsmeshariki.purchases.MonetizationManager;

import java.io.FileOutputStream;
import java.util.List;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.MonetizationInitializer;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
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
public class CartoonsServiceTest {

	private Application mApp;
	private final ServicePump mPump = new ServicePump();

	@Before
	public void setUp() {
		StandInServer.start();
		mApp = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(MonetizationManager.class, "sInstance", null);
		TransactionInfoGetter.minHttpCheckingTimeBeforeCalls = 200;
		// Caps the HTTP check at 3000, below the 10000 the purchase test gives runUntil.
		TransactionInfoGetter.httpCheckingTimeout = 3000;
	}

	@Test
	public void catalogueRowMissingAFieldOrWithABadSizeIsDropped() throws Exception {
		// checkCartoonsFolder runs first so the folder holding the list file exists before the
		// file is written.
		CartoonsHelper helper = new CartoonsHelper(mApp);
		helper.checkCartoonsFolder();
		// The fields every row shares; the three rows differ only in size and price_en.
		String row = "\"header_ru\":\"a\",\"header_en\":\"a\",\"description_ru\":\"a\",\"description_en\":\"a\",\"price_ru\":\"1\"";
		FileOutputStream out = new FileOutputStream(helper.getCartoonsListFile());
		// Row a has every field, row b lacks price_en, row c has the size "big" instead of a
		// number; only a may reach the provider.
		out.write(("[{\"id\":\"a\"," + row + ",\"size\":5,\"price_en\":\"1\"},{\"id\":\"b\"," + row + ",\"size\":5},"
				+ "{\"id\":\"c\"," + row + ",\"size\":\"big\",\"price_en\":\"1\"}]").getBytes("UTF-8"));
		out.close();
		// The provider reads the list file just written; column 0 is the id.
		Cursor all = query(TalkingSmesharikiContentProvider.cartoonsUri());
		assertEquals(1, all.getCount());
		all.moveToFirst();
		assertEquals("a", all.getString(0));
		// a cartoon not in the list gives no row
		assertEquals(0, query(TalkingSmesharikiContentProvider.buildUriForCartoonId("z")).getCount());
	}

	@Test
	public void unpaidPurchaseLeavesTheCartoonUnbought() throws Exception {
		// Fetches the catalogue so the cartoon rows exist before buying; the broadcast returned is
		// not used.
		run(CartoonsService.buildGetCartoonsIntent(mApp));
		// Billing is installed, but neither sell() nor pay() is called on the returned handle.
		BillingHost.install(mApp);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MonetizationManager.getInstance(activity).purchaseInApp("1", "Cartoon 1", "product#1", activity);
		BillingHost.startBilling(activity);
		// Exactly one service start is pumped, and cartoon 1 stays unbought.
		assertEquals(1, mPump.pump());
		assertEquals("false", purchased("1"));
	}

	@Test
	public void boughtCartoonIsPurchasedAndRestoredAfterANewInstall() throws Exception {
		run(CartoonsService.buildGetCartoonsIntent(mApp));
		// The account name is made unique with nanoTime on every run.
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("viewer" + System.nanoTime() + "@example.com", "com.google"));
		PlayBilling play = BillingHost.install(mApp);
		play.sell();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MonetizationManager.getInstance(activity).purchaseInApp("2", "Cartoon 2", "product#2", activity);
		GoogleActivitySupport billingScreen = BillingHost.startBilling(activity);
		BillingHost.answer(billingScreen, Activity.RESULT_OK, play.pay());
		// The purchase settles later, so the row is polled for up to 10000.
		assertTrue(mPump.runUntil(() -> "true".equals(purchased("2")), 10000));
		// Only the cartoon bought turns purchased.
		assertEquals("false", purchased("1"));

		// a new install: the app's data is gone, the start-up sync brings the purchase back
		mApp.deleteDatabase("transaction_storage.db");
		// commit() writes synchronously, so both preference files are empty before the provider is
		// queried again.
		for (String prefs : new String[] {"delivered_purchases", "cartoon_preferences"}) {
			mApp.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
		}
		// The static flag is reset so transactions are restored again, as in a fresh process.
		ReflectionHelpers.setStaticField(TransactionStorageManager.class, "allTransactionsAreRestored", false);
		ReflectionHelpers.setStaticField(MonetizationManager.class, "sInstance", null);
		// With the local records gone the provider no longer shows cartoon 2 as bought, so the
		// later "true" can only come from the restore.
		assertEquals("false", purchased("2"));
		new MonetizationInitializer(mApp);
		// Reads the new manager's private mMonetization field to wait on its transaction list.
		Monetization monetization = ReflectionHelpers.getField(MonetizationManager.getInstance(mApp), "mMonetization");
		// Polls until the start-up sync has loaded at least one transaction.
		assertTrue(mPump.runUntil(() -> !monetization.getAllTransactions().isEmpty(), 10000));
		// EXTRA_RESTORED counts the restored cartoons, here 1; -1 is what comes back when the
		// extra is missing.
		assertEquals(1, run(CartoonsService.buildGetRestoreIntent(mApp)).getIntExtra(CartoonsService.EXTRA_RESTORED, -1));
		assertEquals("true", purchased("2"));
	}

	/** Starts the service as the app does; returns the last broadcast. */
	private Intent run(Intent intent) {
		mApp.startService(intent);
		// getBroadcastIntents keeps every broadcast sent since the test began, so the last one may
		// come from an earlier run() when this start sent none.
		mPump.pump();
		List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private Cursor query(Uri uri) {
		// Null projection, selection and sort order: every column of every matching row.
		return mApp.getContentResolver().query(uri, null, null, null, null);
	}

	private String purchased(String cartoonId) {
		Cursor cartoon = query(TalkingSmesharikiContentProvider.buildUriForCartoonId(cartoonId));
		// Assumes the row exists; on an empty cursor moveToFirst fails and getString throws.
		cartoon.moveToFirst();
		return cartoon.getString(cartoon.getColumnIndexOrThrow("purchased"));
	}
}
