package com.bridetro.talkingsmeshariki.purchases;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.cartoons.CartoonsHelper;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.CoinsUpdateReceiver;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.util.Log;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.PurchaseResponse;
import net.wellevo.lib.TransactionInfo;
import net.wellevo.lib.exception.PurchaseException;

/**
 * The app's side of the billing library: starts Google in-app purchases and delivers what the
 * billing server confirmed. The purchase payload tells what was bought: "refill#<coins>" for a coin
 * pack, "product#<cartoon id>" for a cartoon (marked purchased through the provider). Delivered
 * order ids are remembered, so a purchase is never delivered twice.
 */
public class MonetizationManager implements PurchaseListener {

	private static final String TAG = MonetizationManager.class.getSimpleName();
	private static final String PAYLOAD_REFILL = "refill#";
	private static final String PAYLOAD_CARTOON = "product#";
	private static final String PREFERENCE_NAME = "delivered_purchases";
	private static MonetizationManager sInstance;

	private final Context mContext;
	private final SharedPreferences mDelivered;
	private final Monetization mMonetization;

	/**
	 * The library keeps its listener only weakly, so this singleton is what keeps it alive.
	 */
	public static synchronized MonetizationManager getInstance(Context context) throws PurchaseException {
		if (sInstance == null) {
			// Holds the application context so the singleton never keeps an activity.
			sInstance = new MonetizationManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private MonetizationManager(Context context) throws PurchaseException {
		mContext = context;
		mDelivered = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// If this throws, sInstance stays null and the next getInstance tries again.
		mMonetization = new Monetization(this, context);
	}

	/**
	 * Starts a Google in-app purchase of the sku; the result arrives in onPurchaseEventReceive.
	 */
	public void purchaseInApp(String sku, String productName, String payload, Activity activity) {
		Log.v(TAG, "purchaseInApp: sku=%s, payload=%s", sku, payload);
		try {
			// A failure is only logged. The caller is not told.
			mMonetization.googleInAppPay(sku, productName, payload, activity);
		} catch (PurchaseException e) {
			Log.w(TAG, "purchaseInApp: purchase not started, " + e.getErrorCode(), e);
		}
	}

	/**
	 * SMS tariffs: the billing library has none.
	 */
	public Bundle findTariff(RefillMethod refillMethod, String productName) {
		return null;
	}

	public void payWithSms(String productName, String currency, int cost, String payload) {
		try {
			mMonetization.smsPay(null, null, payload, null);
		} catch (PurchaseException e) {
			Log.w(TAG, "payWithSms: " + productName, e);
		}
	}

	/**
	 * Delivers the purchases the billing server confirmed that were not delivered yet.
	 * 
	 * @return count of delivered purchases
	 */
	public int doTransactionRestore() {
		int restored = 0;
		for (TransactionInfo transaction : mMonetization.getAllTransactions()) {
			// Only charged purchases the server was told about. deliver skips order ids already
			// recorded, so repeated restores are harmless.
			if (transaction.isMoneyCharged() && transaction.isApplicationServerInformed()
					&& deliver(transaction.getTransactionId(), transaction.getMetaInfo())) {
				restored++;
			}
		}
		return restored;
	}

	@Override
	public void onPurchaseEventReceive(PurchaseResponse response) {
		Log.v(TAG, "onPurchaseEventReceive: state=%s, order=%s, payload=%s", response.getCode(),
				response.getTransactionId(), response.getMetaInfo());
		// MONEY_CHARGED arrives before the billing server has verified the purchase
		if (response.getCode() == PaymentState.PURCHASE_CONFIRMED) {
			deliver(response.getTransactionId(), response.getMetaInfo());
		}
	}

	/**
	 * Synchronized so the callback and a restore cannot both pass the contains check for one order
	 * id and deliver it twice.
	 */
	private synchronized boolean deliver(String orderId, String payload) {
		if (orderId == null || payload == null || mDelivered.contains(orderId)) {
			return false;
		}
		if (payload.startsWith(PAYLOAD_REFILL)) {
			// "refill#50" adds 50 coins. A suffix that is not a number throws before the order is
			// recorded.
			int coins = Integer.parseInt(payload.substring(PAYLOAD_REFILL.length()));
			new CoinKeeper(mContext).addCoins(coins);
			mContext.sendBroadcast(CoinsUpdateReceiver.getIntent());
		} else if (payload.startsWith(PAYLOAD_CARTOON)) {
			ContentValues purchased = new ContentValues();
			purchased.put(CartoonsHelper.CartoonColumns.PURCHASED, true);
			// "product#7" marks cartoon "7" as purchased.
			mContext.getContentResolver().update(TalkingSmesharikiContentProvider.buildUriForCartoonId(
					payload.substring(PAYLOAD_CARTOON.length())), purchased, null, null);
		} else {
			Log.w(TAG, "deliver: unknown payload %s of order %s", payload, orderId);
			// Not recorded, so every restore tries this order again.
			return false;
		}
		// Recorded only after the goods are granted, then confirmed to the library.
		mDelivered.edit().putBoolean(orderId, true).commit();
		mMonetization.confirmTransaction(orderId);
		return true;
	}
}
