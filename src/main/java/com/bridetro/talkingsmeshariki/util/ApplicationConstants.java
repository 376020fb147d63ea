/*
 * Holds the domain parts and the test domain name used to build download addresses.
 */
package com.bridetro.talkingsmeshariki.util;

public abstract class ApplicationConstants {
	
	private static final String DOMAIN_FORMAT = "%s-%s";
	private static final String DOMAIN_PREFIX = "sample";
	private static final String DOMAIN_SUFFIX = "vendor";

	public static final String TEST_DOMAIN = "testdomain";
	
	/**
	 * Joins the prefix and suffix with a hyphen.
	 */
	public static String generateDomain() {
		return String.format(DOMAIN_FORMAT, DOMAIN_PREFIX, DOMAIN_SUFFIX);
	}
}
