package com.bridetro.talkingsmeshariki.purchases;

/**
 * Kinds of products sold in the magazine; the declaration order is the order of the user's list.
 */
public enum ProductCategory {
	/**
	 * Declaration order sets list order. Names must match the category attribute of products.xml,
	 * which goes through valueOf.
	 */
	UTENSIL, VOICE, SKINS, ANIMATIONS;
}
