package com.bridetro.talkingsmeshariki.util;

public class StringUtils {

	/** True for null or an empty string. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when any of the strings is null or empty. */
	public static boolean anyNullOrEmpty(String... strings) {
		// An empty argument list finds nothing and returns false.
		for (String s : strings) {
			if (isEmpty(s)) {
				return true;
			}
		}
		return false;
	}
}
