/*
 * Parameter keys for statistics events. Some of them repeat keys declared inside Events, such as
 * length, result and push_id.
 */
package com.bridetro.talkingsmeshariki.statistics;

public interface EventParameters {
	
	String LENGTH = "length";
	String APP = "app";
	String OFFERWALL = "oferwall";
	String MONEY = "money";
	String PARAMETER_PUSH_ID = "push_id";
	String ANIMATION = "anim";
	String PRICE = "Price";	
	String PRODUCT = "Product";
	String ARTICLE = "Article";
	String RESULT = "result";
	String METHOD = "method";

}
