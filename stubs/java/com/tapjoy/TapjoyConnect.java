package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy SDK's TapjoyConnect (Tapjoy is an ad service, not rebuilt). Only the
 * members the app calls. It talks to no server: the account holds 0 points until a test's own
 * call to {@link #grantTapPoints(int)} grants some; showOffers only logs and counts the request.
 * Points are answered and spent synchronously on the caller's thread.
 */
public class TapjoyConnect {

	private static final String TAG = "TapjoyConnect";
	private static final String CURRENCY = "points";
	private static TapjoyConnect sInstance;
	private static boolean sLogging;

	private final String mAppId;
	private int mPoints;
	private int mOffersShown;

	private TapjoyConnect(String appId) {
		mAppId = appId;
	}

	public static void enableLogging(boolean enable) {
		sLogging = enable;
	}

	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
		sInstance = new TapjoyConnect(appId);
		log("connected app " + appId + " of " + context.getPackageName());
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (sInstance == null) {
			sInstance = new TapjoyConnect(null);
		}
		return sInstance;
	}

	public void showOffers() {
		synchronized (this) {
			mOffersShown++;
		}
		log("showOffers for app " + mAppId);
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		int points;
		synchronized (this) {
			points = mPoints;
		}
		notifier.getUpdatePoints(CURRENCY, points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		int left;
		synchronized (this) {
			if (amount < 0 || amount > mPoints) {
				left = -1;
			} else {
				mPoints -= amount;
				left = mPoints;
			}
		}
		if (left < 0) {
			notifier.getSpendPointsResponseFailed("cannot spend " + amount + " " + CURRENCY);
		} else {
			notifier.getSpendPointsResponse(CURRENCY, left);
		}
	}

	/** Test-side: the account earns points, as a completed offer would. */
	public synchronized void grantTapPoints(int amount) {
		mPoints += amount;
	}

	/** Test-side: how many times the offers were asked to show. */
	public synchronized int getOffersShown() {
		return mOffersShown;
	}

	private static void log(String message) {
		if (sLogging) {
			Log.i(TAG, message);
		}
	}
}
