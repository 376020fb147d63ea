/*
 * String labels for transaction statistics: payment sources grouped under Affiliation and product
 * categories as top-level constants. FEED_BACK ends with a space, so any exact match must include
 * it.
 */
package com.bridetro.talkingsmeshariki.statistics;

public interface TransactionConstants {
	public interface Affiliation {
		public static final String GOOGLE_PLAY = "Google Play";
		public static final String SMS_PAY = "SMS";
		public static final String SMESHARIKI_STORE = "Smeshariki store";
		public static final String OFFER_WALL = "Smeshariki Offerwall";
		public static final String SAMSUNG = "samsung billing";
		public static final String FEED_BACK = "Feedback ";
	}


	public static final String CATEGORY_COINS = "Coins";
	public static final String CATEGORY_CARTOONS = "Cartoons";
	public static final String CATEGORY_CONTENT = "Content";
}
