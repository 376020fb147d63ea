/*
 * Lists the states a cartoon can be in, each with a string value; fromString maps a value back by
 * exact, case-sensitive match, so "downloaded" or null throws IllegalArgumentException.
 */
package com.bridetro.talkingsmeshariki.cartoons;

/**
 * States a cartoon can be in.
 */
public enum CartoonState {
	NONE("NONE"),
	DOWNLOADED("DOWNLOADED"),
	PURCHASED("PURCHASED");

	private final String mValue;

	private CartoonState(final String value) {
		mValue = value;
	}

	public static final CartoonState fromString(final String value) {
		final CartoonState[] values = CartoonState.values();
		for (final CartoonState state : values) {
			if (state.mValue.equals(value)) {
				return state;
			}
		}
		throw new IllegalArgumentException("unknown value " + value);

	}

	public String getValue() {
		return mValue;
	}
}
