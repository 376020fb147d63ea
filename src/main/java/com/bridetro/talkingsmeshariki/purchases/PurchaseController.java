package com.bridetro.talkingsmeshariki.purchases;

import android.app.Activity;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.CoinsUpdateReceiver;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;

/**
 * Buys products with coins for an activity. When coins are short it opens the coin refill
 * screen, which buys the product on return if the balance then covers it.
 */
public class PurchaseController implements ProductManager.PurchaseListener {

	private static final String TAG = PurchaseController.class.getSimpleName();

	private final Activity mActivity;
	private final ProductManager mProductManager;
	private final CoinKeeper mCoinKeeper;

	public PurchaseController(Activity activity) {
		mActivity = activity;
		mProductManager = ProductManager.getInstance(activity);
		mCoinKeeper = new CoinKeeper(activity);
		// Becomes the manager's only listener, replacing any earlier controller.
		mProductManager.setPurchaseListener(this);
	}

	public ProductManager getProductManager() {
		return mProductManager;
	}

	/**
	 * Buys the product at its current price.
	 * 
	 * @return true if bought; false if coins are short, in which case coin refill is opened
	 */
	public boolean buy(Product product) {
		// Read once, so the check, the statistics and the charge all use the same price.
		int price = product.getPriceCurrent(mActivity);
		Log.v(TAG, "buy: %s for %d", product.getId(), price);
		boolean enough = mCoinKeeper.isEnoughMoney(price);
		// Logged whether or not the balance covers the price.
		StatisticsManager.getInstance(mActivity.getApplicationContext()).logCoinProductPurchase(product.getId(), price, enough);
		if (enough) {
			// Coins are taken before the purchase is recorded, and the listener then broadcasts
			// the new balance.
			mCoinKeeper.substractCoins(price);
			mProductManager.setProductPurchased(product);
			return true;
		}
		Intent intent = new Intent(mActivity, CoinRefillActivity.class);
		// The refill screen buys this product on return if the balance then covers it.
		intent.putExtra(CoinRefillActivity.EXTRA_PRODUCT_ID, product.getId());
		mActivity.startActivity(intent);
		return false;
	}

	@Override
	public void onProductPurchased(Product product) {
		mActivity.sendBroadcast(CoinsUpdateReceiver.getIntent());
	}

	public void onActivityPause() {
	}
}
