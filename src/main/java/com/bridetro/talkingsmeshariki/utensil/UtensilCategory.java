/*
 * Fixed set of utensil categories, each pairing a sort priority with the string used in resources,
 * and a lookup from that string back to the category.
 */
package com.bridetro.talkingsmeshariki.utensil;

public enum UtensilCategory {
	GENERAL(0, "general"),
	XMAS_STUFF(1, "xmas");
	
	/**
	 * Lower numbers sort first in UtensilsPriorityComparator.
	 */
	private final int mPriority;
	private final String mValue;
	
	private UtensilCategory(int priority, String value) {
		this.mPriority = priority;
		this.mValue = value;
	}

	// explicit, case-sensitive mapping from the resource value to the category
	public final static UtensilCategory fromString(final String value) {
		final UtensilCategory[] categories = UtensilCategory.values();

		for (final UtensilCategory category : categories) {
			if (category.mValue.equals(value)) {
				return category;
			}
		}
		// Reached for any string matching no category, including null, since equals(null) is
		// false.
		throw new IllegalArgumentException("unknown value " + value);
	}

	public String getValue() {
		return this.mValue;
	}

	public int getPriority() {
		return this.mPriority;
	}
	

}
