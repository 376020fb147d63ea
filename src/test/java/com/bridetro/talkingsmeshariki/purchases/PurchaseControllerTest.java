/*
 * Exercises PurchaseController's coin purchases and the ProductManager catalogue it exposes, under
 * Robolectric. Each test gets a fresh activity, a cleared ProductManager singleton and a
 * CoinKeeper on the same activity, whose starting balance the assertions take to be 40 coins.
 * buy() either spends coins, marks the product owned with a purchase time and broadcasts
 * ACTION_COINS_UPDATED, or returns false and starts CoinRefillActivity with the product id. A row
 * in the sales table lowers a product's current price while the present time lies inside its
 * dates.
 */
package com.bridetro.talkingsmeshariki.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.content.DatabaseHelper;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.voices.VoiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

	private Activity mActivity;
	private PurchaseController mController;
	private ProductManager mProducts;
	private CoinKeeper mCoins;

	@Before
	public void setUp() {
		// the singleton outlives Robolectric's per-test application
		ReflectionHelpers.setStaticField(ProductManager.class, "sInstance", null);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mController = new PurchaseController(mActivity);
		mProducts = mController.getProductManager();
		mCoins = new CoinKeeper(mActivity);
	}

	@Test
	public void buyingWithEnoughCoinsTakesCoinsAndRecordsTheProduct() {
		Product hat = mProducts.getProduct(ProductCategory.UTENSIL, "hat");
		// The hat starts unowned, so the later availability check shows the purchase changed it.
		assertFalse(mProducts.isProductAvailable(hat));
		long before = System.currentTimeMillis();

		assertTrue(mController.buy(hat));

		// Starting from 40 coins, the balance must drop by exactly the hat's list price.
		assertEquals(40 - hat.getPriceInCoins(), mCoins.getBalance());
		assertTrue(mProducts.isProductAvailable(hat));
		// The purchase time is taken at buy time, so it can be no earlier than the moment captured
		// just before.
		assertTrue(mProducts.getPurchaseTime(ProductCategory.UTENSIL, "hat") >= before);
		// The coin update is the last broadcast sent, not necessarily the only one, so the final
		// entry is checked.
		Intent last = shadowOf(mActivity.getApplication()).getBroadcastIntents().get(
				shadowOf(mActivity.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.bridetro.talkingsmeshariki.ACTION_COINS_UPDATED", last.getAction());
		// With enough coins no refill screen is opened.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void tooFewCoinsOpensCoinRefillForTheProduct() {
		// 40 − 35 leaves 5 coins, and the failed buy below shows that the scarf costs more than
		// that.
		mCoins.substractCoins(35);
		Product scarf = mProducts.getProduct(ProductCategory.UTENSIL, "scarf");

		assertFalse(mController.buy(scarf));

		// A refused purchase leaves the balance untouched.
		assertEquals(5, mCoins.getBalance());
		assertFalse(mProducts.isProductAvailable(scarf));
		Intent refill = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("com.bridetro.talkingsmeshariki.CoinRefillActivity", refill.getComponent().getClassName());
		// The extra holds Product.getId(), the single-string id that getProduct(String) resolves
		// back to the same product.
		assertEquals(scarf.getId(), refill.getStringExtra("extra_product_id"));
		// what CoinRefillActivity looks up on return
		assertEquals(scarf, mProducts.getProduct(refill.getStringExtra("extra_product_id")));
	}

	@Test
	public void runningSaleSetsTheCurrentPrice() {
		Product glasses = mProducts.getProduct(ProductCategory.UTENSIL, "glasses");
		ContentValues sale = new ContentValues();
		// The sale window runs from one minute before now to one minute after, so it is active
		// during the test.
		sale.put(DatabaseHelper.PRODUCT_ID_COL, glasses.getId());
		sale.put(DatabaseHelper.BEGIN_DATE_COL, System.currentTimeMillis() - 60000);
		sale.put(DatabaseHelper.END_DATE_COL, System.currentTimeMillis() + 60000);
		sale.put(DatabaseHelper.PRICE_COL, 3);
		// The row goes straight into the SQLite table through DatabaseHelper, without the content
		// provider.
		new DatabaseHelper(mActivity).getWritableDatabase().insert(DatabaseHelper.SALES_TABLE_NAME, null, sale);

		assertEquals(3, glasses.getPriceCurrent(mActivity));
		assertTrue(mController.buy(glasses));
		// The sale price is what is charged: 40 − 3 = 37.
		assertEquals(37, mCoins.getBalance());
	}

	@Test
	public void freeProductsAreOwnedAndUnknownIdsAreNull() {
		Product wave = mProducts.getProduct(ProductCategory.ANIMATIONS, "wave");
		assertTrue(mProducts.isProductAvailable(wave));
		// A free product counts as owned and reports a purchase time of 0.
		assertEquals(Long.valueOf(0), mProducts.getPurchaseTime(ProductCategory.ANIMATIONS, "wave"));
		assertFalse(mProducts.isProductAvailable(null));
		// An id that names no product gives null rather than an exception, and so does a null id.
		assertNull(mProducts.getProduct("downloads.cartoons.12"));
		assertNull(mProducts.getProduct(null));
		assertNull(mProducts.getProduct(ProductCategory.SKINS, "no-such-skin"));
	}

	@Test
	public void catalogueSellsEveryUtensilSkinAnimationAndVoice() {
		// Each catalogue source is walked in full, and the item id is the assertion message, so a
		// failure names the missing product.
		for (Utensil utensil : new UtensilManager(mActivity).getUtensils()) {
			assertNotNull(utensil.getId(), mProducts.getProduct(ProductCategory.UTENSIL, utensil.getId()));
		}
		for (Skin skin : SkinsManager.getInstance(mActivity).getSkins()) {
			assertNotNull(skin.getId(), mProducts.getProduct(ProductCategory.SKINS, skin.getId()));
		}
		for (String sequence : mActivity.getResources().getStringArray(R.array.aux_animation_type_sequences)) {
			assertNotNull(sequence, mProducts.getProduct(ProductCategory.ANIMATIONS, sequence));
		}
		for (String voice : new VoiceManager(mActivity, new PreferencesHelper(mActivity)).getVoices().keySet()) {
			assertNotNull(voice, mProducts.getProduct(ProductCategory.VOICE, voice));
		}
		TypedArray previews = mActivity.getResources().obtainTypedArray(R.array.aux_animation_previews);
		// Every animation sequence must have a matching preview entry at the same index.
		assertEquals(mActivity.getResources().getStringArray(R.array.aux_animation_type_sequences).length, previews.length());
		// TypedArray has to be recycled once read.
		previews.recycle();
	}
}
