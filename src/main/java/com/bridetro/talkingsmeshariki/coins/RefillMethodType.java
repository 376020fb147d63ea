/*
 * Maps refill method types to the lowercase strings used in the coin_refill_method_types resource
 * array.
 */
package com.bridetro.talkingsmeshariki.coins;

public enum RefillMethodType {
	FACEBOOK_FEEDBACK("fb_feedback"), 
	VKONTAKTE_FEEDBACK("vk_feedback"), 
	MARKET_FEEDBACK("mkt_feedback"),
	YOUTUBE_UPLOAD("youtube"),
	OFFER_WALL("offerwall"),
	SMS_PURCHASE("sms_purchase"),
	IN_APP_PURCHASE("in_app_purchase");
	
	private String mValue;
	
	private RefillMethodType(String value) {
		mValue = value;
	}
	
	/**
	 * Matches case-insensitively against each value; an unknown string, including null, throws
	 * IllegalArgumentException.
	 */
	public static RefillMethodType fromString(String type) {
		final RefillMethodType[] values = RefillMethodType.values();
		for (RefillMethodType value : values) {
			if (value.mValue.equalsIgnoreCase(type)) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown type " + type);
	}
	
	public String getValue() {
		return mValue;
	}
	
	/**
	 * fromString never returns null, so this is true exactly when some value matches and false for
	 * any unknown string.
	 */
	public static boolean hasValue(String value) {
		boolean result = false;
		try {
			result = RefillMethodType.fromString(value) != null;
		} catch (IllegalArgumentException ex) {
			// unknown value: not a refill method type
		}
		return result;
	}
}
