/*
 * Holds the user id, access token and expires_in value taken from a login redirect, and implements
 * Serializable so the whole set can go through Java serialization.
 */
package com.bridetro.vkontakte;

import java.io.Serializable;

public class Credentials implements Serializable {
	private String userId;
	private String accessToken;

	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	private long expiresIn;

	public Credentials(String aUserId, String aAccessToken, long aExpiresIn) {

		userId = aUserId;
		accessToken = aAccessToken;
		expiresIn = aExpiresIn;
	}

	private static final long serialVersionUID = -3169124513861893983L;
}
