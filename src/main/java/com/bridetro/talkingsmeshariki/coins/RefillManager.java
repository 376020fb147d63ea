/*
 * Turns a chosen coin refill method into its action and credits coins when that action finishes.
 * Methods come from parallel resource arrays and are built once in the constructor into an array
 * and an id map, with SMS methods left out. refillWith and the launch overloads start purchases,
 * social feedback posts, a YouTube upload flow or the Tapjoy offer wall. Before a feedback or
 * upload reward starts, RewardStatus records it as pending, and after coins are added it is marked
 * completed, so a completed reward is not started again. Feedback completions arrive through
 * onFeedbackSent, other pending rewards through onPendingRefill, and Tapjoy points through
 * performPendingReward followed by getUpdatePoints.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.DialogIds;
import com.bridetro.talkingsmeshariki.OfferWallActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.feedback.FeedbackStatus;
import com.bridetro.talkingsmeshariki.feedback.SocialFeedbackController;
import com.bridetro.talkingsmeshariki.purchases.MonetizationManager;
import com.bridetro.talkingsmeshariki.purchases.PurchaseController;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.view.InformationPopup;
import com.bridetro.talkingsmeshariki.view.MoneyBonusPopup;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.wellevo.lib.exception.PurchaseException;

public class RefillManager implements FeedbackStatus.FeedbackStatusListener, TapjoyNotifier, TapjoySpendPointsNotifier {
	
	/**
	 * Key that carries the method id, both in the SMALL_CONFIRMATION dialog arguments and in the
	 * extras of the restarted main activity for YouTube upload.
	 */
	public static final String EXTRA_REFILL_METHOD_ID = "extra_refill_method_id";
	private static final String TAG = RefillManager.class.getSimpleName();
	/**
	 * Built with SMS disabled, so SMS methods are absent; keyed by method id and read by
	 * onFeedbackSent, getRefillMethod and getUpdatePoints.
	 */
	private HashMap<String, RefillMethod> mRefillMethodsMap;
	/**
	 * Same methods as the map, in resource order; searched by getMethodByReward(int) and filtered
	 * by getEnabledMethods.
	 */
	private RefillMethod[] mRefillMethods;
	private CoinKeeper mCoinKeeper;
	private RewardStatus mRewardStatus;
	private MonetizationManager mMonetizationManager;
	private PurchaseController mPurchaseController;
	private Activity mActivity;
	private Context mContext;
	private RefillListener mListener;
	/**
	 * Read from the same bool resource that the static builders use to drop offer-wall entries; it
	 * gates performPendingReward.
	 */
	private final boolean mIsTapJoyEnabled;
	
	public RefillManager(Activity activity, CoinKeeper coinKeeper) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		mCoinKeeper = coinKeeper;
		try {
			// If getInstance throws PurchaseException, the trace is printed and
			// mMonetizationManager stays null.
			mMonetizationManager = MonetizationManager.getInstance(mActivity);
		} catch (PurchaseException e) {
			e.printStackTrace();
		}
		mPurchaseController = new PurchaseController(activity);
		// Passing false keeps sms_purchase entries out of both collections; buildMethodsMap builds
		// its own array rather than reusing this one.
		mRefillMethods = buildMethodsArray(mContext, false);
		mRefillMethodsMap = buildMethodsMap(mContext, false);
		mRewardStatus = new RewardStatus(activity);
		mIsTapJoyEnabled = activity.getResources().getBoolean(R.bool.tapjoy_enabled);
	}

	public void setListener(RefillListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * IN_APP_PURCHASE buys the method's coin pack with Google in-app billing, SMS_PURCHASE looks up
	 * its tariff, and any other type throws IllegalArgumentException.
	 */
	public void buyWith(RefillMethod selectedMethod, String productID) {
		switch (selectedMethod.getRefillMethodType()) {
		case IN_APP_PURCHASE:
			// Unlike refillWith, which passes null, this passes the given productID; the payload
			// is "refill#" plus the reward, e.g. "refill#100".
			mMonetizationManager.purchaseInApp(selectedMethod.getMethodId(), productID, "refill#" + selectedMethod.getRewardAmount(), mActivity);
			break;
		case SMS_PURCHASE:
			Bundle bundle = mMonetizationManager.findTariff(selectedMethod, productID);
			if (bundle != null) {
				// PAYMENT_CONFIRMATION receives the tariff bundle. PAYMENT_TARIFF_NOT_FOUND is shown
				// when findTariff returns null.
				mActivity.showDialog(DialogIds.PAYMENT_CONFIRMATION, bundle);
			} else {
				mActivity.showDialog(DialogIds.PAYMENT_TARIFF_NOT_FOUND);
			}
			break;
		default: 
			throw new IllegalArgumentException("Unhandled method type " + selectedMethod.getRefillMethodType());
		}
	}
	
	/**
	 * Launch refill using refill method
	 */
	public void refillWith(RefillMethod selectedMethod) {
		Log.v(TAG, "refillWith: id=%s", selectedMethod.getMethodId());
		// Stays null until one of the three feedback cases sets it; since those cases fall
		// through, only the first one reached assigns it and the later null checks do nothing.
		SocialFeedbackController.FeedbackType feedbackType = null;
		switch (selectedMethod.getRefillMethodType()) {
		case IN_APP_PURCHASE:
			mMonetizationManager.purchaseInApp(selectedMethod.getMethodId(), null, "refill#" + selectedMethod.getRewardAmount(), mActivity);
			break;
		case SMS_PURCHASE:
			Bundle bundle = mMonetizationManager.findTariff(selectedMethod, selectedMethod.getMethodProductName());
			if (bundle != null) {
				mActivity.showDialog(DialogIds.PAYMENT_CONFIRMATION, bundle);
			} else {
				mActivity.showDialog(DialogIds.PAYMENT_TARIFF_NOT_FOUND);
			}
			break;
		// FACEBOOK_FEEDBACK and VKONTAKTE_FEEDBACK have no break and fall into MARKET_FEEDBACK;
		// e.g. Facebook sets FACEBOOK, the VK and MARKET checks leave it as is, and control
		// reaches the shared posting code below.
		case FACEBOOK_FEEDBACK:
			if (feedbackType == null) {
				feedbackType = SocialFeedbackController.FeedbackType.FACEBOOK;
			}
		case VKONTAKTE_FEEDBACK:
			if (feedbackType == null) {
				feedbackType = SocialFeedbackController.FeedbackType.VK;
			}
		case MARKET_FEEDBACK:
			if (feedbackType == null) {
				feedbackType = SocialFeedbackController.FeedbackType.MARKET;
			}
			// Market feedback only opens SMALL_CONFIRMATION and passes the method id in the arguments.
			// Posting is deferred to launch(RefillMethod).
			if (feedbackType == SocialFeedbackController.FeedbackType.MARKET) {
				Bundle args = new Bundle();
				args.putString(EXTRA_REFILL_METHOD_ID, selectedMethod.getMethodId());
				mActivity.showDialog(DialogIds.SMALL_CONFIRMATION, args);
			} else {
				String refillMethodId = selectedMethod.getMethodId();
				SocialFeedbackController socialFeedbackController = new SocialFeedbackController(mActivity, StatisticsManager.getInstance(mContext));
				FeedbackStatus feedbackStatus = socialFeedbackController.getFeedbackStatus();
				// Posting starts only when no feedback is recorded for this id and the reward is
				// not completed; setAsPending must commit before the listener is registered, so a
				// failed write posts nothing.
				if (feedbackStatus.hasFeedback(refillMethodId)) {
					Log.w(TAG, "refillWith: feedback already present");
				} else if (mRewardStatus.isCompleted(selectedMethod.getMethodId())) {
					Log.w(TAG, "refillWith: reward already completed");
				} else {
					boolean isSet = mRewardStatus.setAsPending(selectedMethod.getMethodId());
					if (isSet) {
						// Registering this manager routes the completion to onFeedbackSent, which
						// adds the coins and marks the reward completed.
						feedbackStatus.setListener(this);
						socialFeedbackController.postFeedback(refillMethodId, feedbackType);
					}
				}
			}
			break;
		case YOUTUBE_UPLOAD:
			if (mRewardStatus.isCompleted(selectedMethod.getMethodId())) {
				Log.w(TAG, "refillWith: this method already completed");
			} else {
				// Pending is stored before leaving, and onPendingRefill only pays rewards in that
				// state.
				mRewardStatus.setAsPending(selectedMethod.getMethodId());
				final Intent activityIntent = new Intent(mActivity.getApplicationContext(), TalkingSmesharikiActivity.class);
				final Bundle extras = new Bundle();
				extras.putString(EXTRA_REFILL_METHOD_ID, selectedMethod.getMethodId());
				// Restarts TalkingSmesharikiActivity with the method id and this flag set, then
				// finishes the current activity.
				extras.putBoolean("extra_close_all_fragments", true);
				activityIntent.putExtras(extras);
				mActivity.startActivity(activityIntent);
				mActivity.finish();
			}
			break;
		case OFFER_WALL:
			// Opens OfferWallActivity and asks Tapjoy to show its offers; coins for earned points
			// are credited later through performPendingReward.
			OfferWallActivity.launch(mActivity);
			final TapjoyConnect client = TapjoyConnect.getTapjoyConnectInstance();
			client.showOffers();
			break;
		default:
			throw new IllegalArgumentException("Unhandled method type " + selectedMethod.getRefillMethodType());
		}
	}

	/**
	 * This is the second step for market feedback, run after SMALL_CONFIRMATION. It applies the same
	 * duplicate checks as refillWith. For SMS_PURCHASE it does nothing.
	 */
	public void launch(RefillMethod selectedMethod) {
		Log.v(TAG, "launch: id=%s", selectedMethod.getMethodId());
		SocialFeedbackController.FeedbackType feedbackType = null;
		switch (selectedMethod.getRefillMethodType()) {
		case MARKET_FEEDBACK:
			feedbackType = SocialFeedbackController.FeedbackType.MARKET;
			String refillMethodId = selectedMethod.getMethodId();
			SocialFeedbackController socialFeedbackController = new SocialFeedbackController(mActivity, StatisticsManager.getInstance(mContext));
			FeedbackStatus feedbackStatus = socialFeedbackController.getFeedbackStatus();
			if (feedbackStatus.hasFeedback(refillMethodId)) {
				Log.w(TAG, "refillWith: feedback already present");
			} else if (mRewardStatus.isCompleted(selectedMethod.getMethodId())) {
				Log.w(TAG, "refillWith: reward already completed");
			} else {
				boolean isSet = mRewardStatus.setAsPending(selectedMethod.getMethodId());
				if (isSet) {
					feedbackStatus.setListener(this);
					socialFeedbackController.postFeedback(refillMethodId, feedbackType);
				}
			}
			break;
		case SMS_PURCHASE:
			break;
		default:
			throw new IllegalArgumentException("Unhandled method type " + selectedMethod.getRefillMethodType());
		}
	}
	
	/**
	 * SMS payment for a coin pack. The payload is "refill#" plus the reward, e.g. 50 coins gives
	 * "refill#50"; after requesting payment it restarts TalkingSmesharikiActivity and finishes
	 * this one. Only SMS_PURCHASE is accepted.
	 */
	public void launch(RefillMethod selectedMethod, String productName, String currency, int cost, int rewardAmount) {
		switch(selectedMethod.getRefillMethodType()) {
		case SMS_PURCHASE:
			String payload = "refill#" + rewardAmount;
			doPayment(productName, currency, cost, payload);
			final Intent activityIntent = new Intent(mActivity.getApplicationContext(), TalkingSmesharikiActivity.class);
			mActivity.startActivity(activityIntent);
			mActivity.finish(); 
			break;
		default:
			throw new IllegalArgumentException("Unhandled method type " + selectedMethod.getRefillMethodType());
		}
	}
	
	/**
	 * Sends the SMS payment request through MonetizationManager, then shows a processing popup.
	 */
	private void doPayment(String productName, String currency, int cost, String payload) {
		mMonetizationManager.payWithSms(productName, currency, cost, payload);
		InformationPopup iPopup = new InformationPopup(mActivity, mActivity.getResources().getString(R.string.payment_processing));
		iPopup.show();
	}

	/**
	 * Product purchase by SMS. The payload is "product#" plus the product id, e.g. "product#hat";
	 * unlike the reward overload, it stays on the current activity.
	 */
	public void launch(RefillMethod selectedMethod, String productName, String currency, int cost, String productId) {
		switch(selectedMethod.getRefillMethodType()) {
		case SMS_PURCHASE:
			String payload = "product#" + productId;
			doPayment(productName, currency, cost, payload); 
			break;
		default:
			throw new IllegalArgumentException("Unhandled method type " + selectedMethod.getRefillMethodType());
		}
	}
	
	@Override
	public void onFeedbackSent(String feedBackId, String feedbackType) {
		Log.v(TAG, "onFeedbackSent: feedBackId=%s", feedBackId);
		RefillMethod refillMethod = this.mRefillMethodsMap.get(feedBackId);
		boolean added = this.mCoinKeeper.addCoins(refillMethod.getRewardAmount());
		
		if (added) {
			mRewardStatus.setPendingCompleted(refillMethod.getMethodId());
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mListener != null) {
						mListener.onRefill(refillMethod);
					}
					MoneyBonusPopup popup = new MoneyBonusPopup(mActivity.getApplicationContext(), refillMethod.getRewardAmount());
					popup.show();
				}
			});
		}
	}
	
	/**
	 * Reads eight parallel resource arrays plus an icon TypedArray, all indexed by the same
	 * position i, so they must have matching lengths. A first pass counts kept entries to size the
	 * result, and a second fills it through a separate index realI. E.g. five entries with one
	 * sms_purchase, isSMSEnabled false and Tapjoy enabled give an array of four.
	 */
	public static final RefillMethod[] buildMethodsArray(Context context, boolean isSMSEnabled) {
		final String[] methodIds = context.getResources().getStringArray(R.array.coin_refill_method_ids);
		final String[] methodTypes = context.getResources().getStringArray(R.array.coin_refill_method_types);
		final int[] methodRewardAmount = context.getResources().getIntArray(R.array.coin_refill_method_reward_amount);
		final String[] methodCosts = context.getResources().getStringArray(R.array.coin_refill_method_display_cost);
		final String[] methodProductNames = context.getResources().getStringArray(R.array.coin_refill_method_product_name);
		final int[] realCosts = context.getResources().getIntArray(R.array.coin_refill_method_cost);
		final int[] lowCosts = context.getResources().getIntArray(R.array.coin_refill_method_low_cost);
		final int[] highCosts = context.getResources().getIntArray(R.array.coin_refill_method_high_cost);
		final TypedArray methodIconsTypedArray = context.getResources().obtainTypedArray(R.array.coin_refill_method_icon);
		RefillMethod[] refillMethods = null;
		int i = 0;
		int itemsCount = 0;
		boolean isTapJoyEnabled = context.getResources().getBoolean(R.bool.tapjoy_enabled);
		// The skip rules here must match those in the second loop exactly, or realI would run past
		// the array or leave null slots.
		for (i = 0; i < methodTypes.length; i++) {
			if (methodTypes[i].equalsIgnoreCase("sms_purchase") && !isSMSEnabled) {
				continue;
			}
			if (methodTypes[i].equalsIgnoreCase("offerwall") && !isTapJoyEnabled) {
				continue;
			}
			itemsCount ++;
		}
		refillMethods = new RefillMethod[itemsCount];
		int realI = 0;
		for (i = 0; i < methodIds.length; i++) {
			// A missing icon resource gives -1. fromString runs before the skip checks, so even
			// skipped entries need a known type string, or an IllegalArgumentException is thrown.
			final int methodIconResourceId = methodIconsTypedArray.getResourceId(i, -1);
			final RefillMethodType methodType = RefillMethodType.fromString(methodTypes[i]);
			if (methodTypes[i].equalsIgnoreCase("sms_purchase") && !isSMSEnabled) {
				Log.d(TAG, "refill method " + methodIds[i] + " with type " + methodTypes[i] + " was skipped because sms is not available");
				continue;
			}
			if (methodTypes[i].equalsIgnoreCase("offerwall") && !isTapJoyEnabled) {
				Log.d(TAG, "refill method " + methodIds[i] + " with type " + methodTypes[i] + " was skipped because offerwall is disabled");
				continue;
			}
			refillMethods[realI] = new RefillMethod(methodIds[i], methodType, methodRewardAmount[i], realCosts[i], lowCosts[i], highCosts[i], methodCosts[i], methodIconResourceId, methodProductNames[i]);
			realI ++;
		}
		return refillMethods;
	}
	
	/**
	 * Applies the same skip rules as buildMethodsArray and returns a new RefillMethod for the
	 * first kept entry whose reward equals desired_reward, or null when none matches.
	 */
	public static final RefillMethod getMethodByReward(Context context, boolean isSmsEnabled, int desired_reward) {
		final String[] methodIds = context.getResources().getStringArray(R.array.coin_refill_method_ids);
		final String[] methodTypes = context.getResources().getStringArray(R.array.coin_refill_method_types);
		final int[] methodRewardAmount = context.getResources().getIntArray(R.array.coin_refill_method_reward_amount);
		final String[] methodCosts = context.getResources().getStringArray(R.array.coin_refill_method_display_cost);
		final String[] methodProductNames = context.getResources().getStringArray(R.array.coin_refill_method_product_name);
		final int[] realCosts = context.getResources().getIntArray(R.array.coin_refill_method_cost);
		final int[] lowCosts = context.getResources().getIntArray(R.array.coin_refill_method_low_cost);
		final int[] highCosts = context.getResources().getIntArray(R.array.coin_refill_method_high_cost);
		final TypedArray methodIconsTypedArray = context.getResources().obtainTypedArray(R.array.coin_refill_method_icon);
		RefillMethod refillMethod = null;
		int i = 0;
		boolean isTapJoyEnabled = context.getResources().getBoolean(R.bool.tapjoy_enabled);
		for (i = 0; i < methodIds.length; i++) {
			final int methodIconResourceId = methodIconsTypedArray.getResourceId(i, -1);
			final RefillMethodType methodType = RefillMethodType.fromString(methodTypes[i]);
			if (methodTypes[i].equalsIgnoreCase("sms_purchase") && !isSmsEnabled) {
				Log.d(TAG, "refill method " + methodIds[i] + " with type " + methodTypes[i] + " was skipped because sms is not available");
				continue;
			}
			if (methodTypes[i].equalsIgnoreCase("offerwall") && !isTapJoyEnabled) {
				Log.d(TAG, "refill method " + methodIds[i] + " with type " + methodTypes[i] + " was skipped because offerwall is disabled");
				continue;
			}
			if (methodRewardAmount[i] == desired_reward) {
				refillMethod = new RefillMethod(methodIds[i], methodType, methodRewardAmount[i], realCosts[i], lowCosts[i], highCosts[i], methodCosts[i], methodIconResourceId, methodProductNames[i]);
				break;
			}
		}
		return refillMethod;
	}
	
	/**
	 * If two methods share an id, the later entry is kept, since put overwrites.
	 */
	public static final HashMap<String, RefillMethod> buildMethodsMap(Context context, boolean isSmsAvailable) {
		final RefillMethod[] refillMethods = buildMethodsArray(context, isSmsAvailable);
		final HashMap<String, RefillMethod> result = new HashMap<String, RefillMethod>();
		for (RefillMethod refillMethod : refillMethods) {
			result.put(refillMethod.getMethodId(), refillMethod);
		}
		return result;
	}
	
	public RefillMethod getRefillMethod(String methodId) {
		return this.mRefillMethodsMap.get(methodId);
	}
	
	/**
	 * True only when the id is stored with value false, meaning it was set pending and not yet
	 * completed.
	 */
	public boolean isRefillPending(String methodId) {
		return mRewardStatus.isPending(methodId);
	}
	
	/**
	 * Grants coins for the refill method if its reward is pending.
	 */
	public void onPendingRefill(RefillMethod refillMethod) {
		Log.v(TAG, "onPendingRefill: methodId=%s", refillMethod.getMethodId());
		// A method never set pending, or already completed, is ignored; if addCoins returns false,
		// the reward stays pending so a later call can still grant it.
		if (this.mRewardStatus.isPending(refillMethod.getMethodId())) {
			final boolean added = mCoinKeeper.addCoins(refillMethod.getRewardAmount());
			if (added) {
				// The caller shows the bonus popup (OfferWallService.CoinBonusPopupRunnable).
				mRewardStatus.setPendingCompleted(refillMethod.getMethodId());
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mListener != null) {
							mListener.onRefill(refillMethod);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Linear search in resource order over the SMS-less methods; returns the first one with an
	 * equal reward, or null.
	 */
	public RefillMethod getMethodByReward(int reward) {
		RefillMethod methodFound = null;
		for (RefillMethod method : mRefillMethods) {
			if (method.getRewardAmount() == reward) {
				methodFound = method;
				break;
			}
		}
		return methodFound;
	}
	
	/**
	 * Drops methods whose reward is completed, while pending and untouched ones remain; a fresh
	 * array is returned on each call.
	 */
	public RefillMethod[] getEnabledMethods() {
		final List<RefillMethod> enabledMethods = new ArrayList<RefillMethod>();
		for (RefillMethod method : this.mRefillMethods) {
			if (!mRewardStatus.isCompleted(method.getMethodId())) {
				enabledMethods.add(method);
			}
		}
		return enabledMethods.toArray(new RefillMethod[enabledMethods.size()]);
	}

	/**
	 * @return CoinKeeper used for this manager
	 */
	public CoinKeeper getCoinKeeper() {
		return mCoinKeeper;
	}
	
	/**
	 * Requests the Tapjoy point balance when Tapjoy is enabled; the result arrives in
	 * getUpdatePoints or getUpdatePointsFailed.
	 */
	public void performPendingReward() {
		if (mIsTapJoyEnabled) {
			final TapjoyConnect client = TapjoyConnect.getTapjoyConnectInstance();
			client.getTapPoints(this);
		}
	}
	
	/**
	 * Callback for TapJoy points changed method
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		Log.v(TAG, "getUpdatePoints: currency=%s, pointsTotal=%d", currencyName, pointTotal);
		// A zero or negative balance does nothing. Otherwise the whole balance is spent on Tapjoy
		// and the same number of coins is credited, one coin per point.
		if (pointTotal > 0) {
			final TapjoyConnect client = TapjoyConnect.getTapjoyConnectInstance();
			client.spendTapPoints(pointTotal, this);
			// Looks up the map using the type value "offerwall" as a method id, so statistics and
			// the listener receive the method whose id equals that string.
			final RefillMethod refillMethod = this.mRefillMethodsMap.get(RefillMethodType.OFFER_WALL.getValue()); 
			
			mCoinKeeper.addCoins(pointTotal);
			
			// Revenue is logged at one cent per point with zero tax; e.g. 250 points gives 0.01 ×
			// 250 = 2.50.
			BigDecimal tax = new BigDecimal(0);
			BigDecimal summ = new BigDecimal(pointTotal);
			BigDecimal centsPerPoint =  new BigDecimal("0.01");
			summ = centsPerPoint.multiply(summ);
			StatisticsManager sm = StatisticsManager.getInstance(mActivity.getApplicationContext());
			sm.logTransaction(
					"Smeshariki Offerwall", 
					summ, 
					refillMethod.getMethodId(), 
					refillMethod.getMethodProductName(), 
					"Coins", 
					tax);


			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					if (mListener != null) {
						mListener.onRefill(refillMethod);
					}
					MoneyBonusPopup popup = new MoneyBonusPopup(mActivity.getApplicationContext(), pointTotal);
					popup.show();
				}
			});			
		}
	}

	/**
	 * Callback for TapJoy points changed failed method
	 */
	@Override
	public void getUpdatePointsFailed(String errorCause) {
		Log.w(TAG, "getUpdatePointsFailed: error=%s", errorCause);
	}
	
	/**
	 * Callback for TapJoy spend method
	 */
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		Log.v(TAG, "getSpendPointsResponse: currency=%s, pointsTotal=%d", currencyName, pointTotal);
	}

	/**
	 * Callback for TapJoy points spend failed method
	 */
	@Override
	public void getSpendPointsResponseFailed(String errorCause) {
		Log.w(TAG, "getSpendPointsResponseFailed: error=%s", errorCause);
	}
	
	/**
	 * Receives the method whose reward was just credited; in this class it is only called from
	 * runOnUiThread blocks.
	 */
	public interface RefillListener {
		void onRefill(RefillMethod refillMethod);
	}
}
