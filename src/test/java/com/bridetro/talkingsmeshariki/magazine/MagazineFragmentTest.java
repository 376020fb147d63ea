/*
 * Boots the whole app through Launcher, waits for the scene, and opens the shop, so every test
 * begins on its product grid with the starting coin balance. Tests click real views, and click()
 * runs the launcher 100 ms after each tap so fragment changes and posted work settle before the
 * next check. Longer waits use runUntil with a Callable, such as visible(), for prices pushed by
 * StandInServer and for package downloads. After each test the app is closed.
 */
package com.bridetro.talkingsmeshariki.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.Launcher;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.install.InstallationManager;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.StandInServer;

/** The shop opened from the scene's magazine button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class })
public class MagazineFragmentTest {

	private final Launcher launcher = new Launcher();
	private TalkingSmesharikiActivity activity;
	private ProductManager products;

	@Before
	public void startScene() throws Exception {
		StandInServer.start();
		AudioHost.reset();
		// singletons outlive Robolectric's per-test application
		ReflectionHelpers.setStaticField(ProductManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(SkinsManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(InstallationManager.class, "sInstance", null);
		launcher.launch();
		// Up to 180 seconds, the longest wait here, until the front activity is the scene activity
		// and reports its scene started.
		assertTrue("scene started", launcher.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return launcher.front() instanceof TalkingSmesharikiActivity
						&& ((TalkingSmesharikiActivity) launcher.front()).isSceneStarted();
			}
		}, 180000));
		activity = (TalkingSmesharikiActivity) launcher.front();
		// The ProductManager the shop itself uses, so availability checks read the same state a
		// purchase changes.
		products = activity.getPurchaseController().getProductManager();
		click(R.id.magazine_button);
	}

	@Test
	public void utensilIsBoughtDownloadedAndTurnedOn() throws Exception {
		// The balance starts at 40 coins; later balances are counted from it.
		assertEquals("40", text(R.id.how_much_coins));
		GridView grid = (GridView) activity.findViewById(R.id.product_grid);
		ListAdapter adapter = grid.getAdapter();
		assertEquals("utensil.glasses utensil.hat utensil.scarf", ((Product) adapter.getItem(0)).getId() + " "
				+ ((Product) adapter.getItem(1)).getId() + " " + ((Product) adapter.getItem(2)).getId());

		// the stand-in's pushes put the hat on sale at 10 (list price 20): the grid, the page and
		// the charge all give the sale price
		Product hat = products.getProduct("utensil.hat");
		// Polls because the sale price arrives later; until then getPriceCurrent gives the list
		// price of 20.
		assertTrue("sale", launcher.runUntil(() -> hat.getPriceCurrent(activity) == 10, 30000));
		// A fresh cell from the adapter shows the price the grid would draw now, and serves as the
		// clicked view.
		View cell = adapter.getView(1, null, grid);
		assertEquals("10", ((TextView) cell.findViewById(R.id.product_price)).getText().toString());
		grid.performItemClick(cell, 1, 1);
		launcher.run(100);
		View panel = activity.findViewById(R.id.panel);
		// The hat is second of the three grid products.
		assertEquals("2 / 3", ((TextView) panel.findViewById(R.id.product_counter)).getText().toString());
		assertEquals("10", text(R.id.price_in_coins));
		click(R.id.purchase_button);
		// 40 - 10 = 30: the charge used the sale price.
		assertEquals("30", text(R.id.how_much_coins));
		assertTrue(products.isProductAvailable(hat));

		click(R.id.download_button);
		// The switch panel appears once the download is done, within 90 seconds.
		assertTrue("downloaded", launcher.runUntil(visible(R.id.switch_panel), 90000));
		assertEquals(activity.getString(R.string.magazine_turn_on), text(R.id.action_button));
		click(R.id.action_button);
		UtensilManager utensils = activity.getUtensilManager();
		assertTrue(utensils.isTurnedOn(utensils.getUtensil("hat")));

		// Mine: the installed hat is listed turned on and is turned off there
		click(R.id.close_button);
		click(R.id.btn_magazine_mine);
		ListAdapter mine = ((UserProductsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.magazine_fragment_container)).getListAdapter();
		int hatRow = position(mine, "utensil.hat");
		assertTrue(((UserProduct) mine.getItem(hatRow)).isTurnedOn());
		// A row built with no parent is enough to reach its toggle; the click acts on the product
		// behind that row.
		mine.getView(hatRow, null, null).findViewById(R.id.user_product_turn_on_off).performClick();
		assertFalse(utensils.isTurnedOn(utensils.getUtensil("hat")));
	}

	@Test
	public void tooFewCoinsOpensRefillWhichBuysOnReturn() throws Exception {
		// Leaves 5 of the 40 coins, below the hat's price, so the purchase can't be paid.
		new CoinKeeper(activity).substractCoins(35);
		GridView grid = (GridView) activity.findViewById(R.id.product_grid);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		launcher.run(100);
		click(R.id.purchase_button);

		// Robolectric only records the start; the test builds the refill activity from that intent
		// itself.
		Intent refill = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoinRefillActivity.class.getName(), refill.getComponent().getClassName());
		Product hat = products.getProduct("utensil.hat");
		assertEquals(hat.getId(), refill.getStringExtra(CoinRefillActivity.EXTRA_PRODUCT_ID));
		assertFalse(products.isProductAvailable(hat));

		CoinRefillActivity refillActivity = Robolectric.buildActivity(CoinRefillActivity.class, refill).setup().get();
		// 5 + 30 = 35 coins; closing the refill buys the product named in EXTRA_PRODUCT_ID, so the
		// balance ends at 35 minus its price, e.g. 25 at the sale price of 10.
		new CoinKeeper(activity).addCoins(30);
		refillActivity.findViewById(R.id.btn_close).performClick();
		assertTrue(products.isProductAvailable(hat));
		assertEquals(35 - hat.getPriceCurrent(activity), new CoinKeeper(activity).getBalance());
	}

	@Test
	public void mineChoosesAVoiceAndOpensTheSkinsToBuyApplyOne() throws Exception {
		click(R.id.btn_magazine_mine);
		ListAdapter mine = ((UserProductsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.magazine_fragment_container)).getListAdapter();
		// the three voices are free and listed
		assertTrue(((UserProduct) mine.getItem(position(mine, "voice.normal"))).isTurnedOn());
		// Only checks that the bass voice is listed: position throws when a product is missing.
		position(mine, "voice.bass");
		mine.getView(position(mine, "voice.chipmunk"), null, null).findViewById(R.id.user_product_turn_on_off).performClick();
		assertEquals("chipmunk", activity.getSceneController().getVoiceManager().getCurrentVoice().getId());

		// a tap on the skin row opens the skins; the winter skin is bought, downloaded and applied
		UserProductsFragment fragment = (UserProductsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.magazine_fragment_container);
		int skin = position(mine, "skin.default");
		// Called directly, with no row view, to open the skin pages for that row.
		fragment.onListItemClick(fragment.getListView(), null, skin, skin);
		launcher.run(100);
		// The preview may open on a skin showing no purchase panel; with two skin pages, 1 -
		// current flips 0 and 1 to reach the other.
		if (activity.findViewById(R.id.purchase_panel).getVisibility() != View.VISIBLE) {
			ViewPager pager = (ViewPager) activity.findViewById(R.id.product_preview);
			pager.setCurrentItem(1 - pager.getCurrentItem());
			launcher.run(100);
		}
		click(R.id.purchase_button);
		// 40 coins at start and 15 left: the skin bought here cost 25, the voices being free.
		assertEquals(15, new CoinKeeper(activity).getBalance());
		assertTrue("downloaded", launcher.runUntil(visible(R.id.switch_panel), 90000));
		click(R.id.action_button);
		assertEquals("winter", SkinsManager.getInstance(activity).getCurrentSkinId());
	}

	@Test
	public void theSkinArrowsNameTheSkinTheyMoveTo() throws Exception {
		click(R.id.btn_magazine_mine);
		UserProductsFragment fragment = (UserProductsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.magazine_fragment_container);
		int skin = position(fragment.getListAdapter(), "skin.default");
		fragment.onListItemClick(fragment.getListView(), null, skin, skin);
		launcher.run(100);
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
		Skin[] skins = SkinsManager.getInstance(activity).getSkins();
		page.findViewById(R.id.right_arrow_button).performClick();
		// With two skins the right arrow from the first gives its title and "2/2", and the left
		// arrow goes back to "1/2".
		assertEquals(activity.getString(skins[1].getTitleTextResId()) + " 2/2", title(page));
		page.findViewById(R.id.left_arrow_button).performClick();
		assertEquals(activity.getString(skins[0].getTitleTextResId()) + " 1/2", title(page));
	}

	@Test
	public void theShopClosedByBackOpensAgainWithMine() throws Exception {
		activity.onBackPressed();
		launcher.run(100);
		// The grid is gone once back closes the shop.
		assertNull(activity.findViewById(R.id.product_grid));
		click(R.id.magazine_button);
		click(R.id.btn_magazine_mine);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.magazine_fragment_container) instanceof UserProductsFragment);
	}

	@After
	public void stopScene() throws Exception {
		// the app is closed with the shop open; this releases the microphone, which the next
		// test's scene needs
		launcher.close();
	}

	// performClick plus 100 ms of launcher run, so the UI has reacted before the caller reads it.
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		launcher.run(100);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The title and counter at the top of a product page. */
	private static String title(View page) {
		return ((TextView) page.findViewById(R.id.product_title)).getText() + " "
				+ ((TextView) page.findViewById(R.id.product_counter)).getText();
	}

	// Null-safe: a view not yet in the layout counts as not visible.
	private Callable<Boolean> visible(final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View view = activity.findViewById(id);
				return view != null && view.getVisibility() == View.VISIBLE;
			}
		};
	}

	// Index in a Mine list, found by product id; the AssertionError names a product that isn't
	// listed.
	private static int position(ListAdapter adapter, String productId) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((UserProduct) adapter.getItem(i)).getProduct().getId().equals(productId)) {
				return i;
			}
		}
		throw new AssertionError(productId + " not listed");
	}
}
