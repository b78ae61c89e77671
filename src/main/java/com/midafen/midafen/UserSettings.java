/*
 * Persists the signed-in user's id, auth token and default country code in a private
 * SharedPreferences file, and reads them back as an AuthData. getAuthData returns null unless all
 * three values are stored. logout removes only the id and token, so the country code is still
 * returned by getDefaultCountryCode after a logout.
 */
package com.midafen.midafen;

import android.content.Context;
import android.content.SharedPreferences;

import com.midafen.shotvibelib.AuthData;

public final class UserSettings {

	private UserSettings() {
		throw new AssertionError("Instantiating utility class UserSettings");
	}

	private static final String PREFS_NAME = "user_settings";
	private static final String USER_ID = "user_id";
	private static final String AUTH_TOKEN = "auth_token";
	private static final String DEFAULT_COUNTRY_CODE = "default_country_code";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static AuthData getAuthData(Context context) {
		SharedPreferences prefs = getPreferences(context);

		// -1 marks a missing id, so a stored id of -1 would also be read as no user.
		long userId = prefs.getLong(USER_ID, -1);
		String authToken = prefs.getString(AUTH_TOKEN, null);
		String defaultCountryCode = prefs.getString(DEFAULT_COUNTRY_CODE, null);

		if (userId == -1 || authToken == null || defaultCountryCode == null) {
			return null;
		}

		return new AuthData(userId, authToken, defaultCountryCode);
	}

	public static void setAuthData(Context context, AuthData authData) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(USER_ID, authData.getUserId());
		editor.putString(AUTH_TOKEN, authData.getAuthToken());
		editor.putString(DEFAULT_COUNTRY_CODE, authData.getDefaultCountryCode());
		// commit writes synchronously, so a getAuthData call made after this returns the new
		// values.
		editor.commit();
	}

	public static String getDefaultCountryCode(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.getString(DEFAULT_COUNTRY_CODE, null);
	}

	public static void logout(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(USER_ID);
		editor.remove(AUTH_TOKEN);
		// With user_id gone, getAuthData returns null from here on even though the country code
		// remains.
		editor.commit();
	}

}
