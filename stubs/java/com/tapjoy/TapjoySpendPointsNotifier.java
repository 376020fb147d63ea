package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's spend-points callback (Tapjoy is an ad service, not rebuilt).
 * Only the members the app implements.
 */
public interface TapjoySpendPointsNotifier {

	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
