package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's point-balance callback (Tapjoy is an ad service, not rebuilt).
 * Only the members the app implements.
 */
public interface TapjoyNotifier {

	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
