/*
 * Immutable login result: the user id and token the server issued, plus the country code carried
 * over from phone registration.
 */
package com.midafen.shotvibelib;

public final class AuthData {
	private final long mUserId;
	private final String mAuthToken;
	private final String mDefaultCountryCode;

	public AuthData(long userId, String authToken, String defaultCountryCode) {
		mUserId = userId;
		mAuthToken = authToken;
		mDefaultCountryCode = defaultCountryCode;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public String getDefaultCountryCode() {
		return mDefaultCountryCode;
	}
}
