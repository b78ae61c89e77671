/*
 * Records which intro tooltips have been viewed, as boolean flags in one private SharedPreferences
 * file. Each tooltip has a query method and a marker method, and both go through getBoolean and
 * setBoolean. Every flag reads false until its marker runs and stays true after that.
 * resetTooltips removes flags so they read false again.
 */
package com.midafen.midafen;

import android.content.Context;
import android.content.SharedPreferences;

public final class IntroTooltipsManager {
	/**
	 * Name of the preferences file. Every accessor opens this same file, so all flags share one
	 * store.
	 */
	private static final String PREFS_NAME = "com.midafen.midafen.IntroTooltipsManager.PREFS_NAME";
	private static final String VIEWED_SHARED_ALBUM = "com.midafen.midafen.IntroTooltipsManager.VIEWED_SHARED_ALBUM";
	private static final String VIEWED_NEW_ALBUM = "com.midafen.midafen.IntroTooltipsManager.VIEWED_NEW_ALBUM";
	private static final String VIEWED_SHARED_MEMBERS_BUTTON_TOOLTIP = "com.midafen.midafen.IntroTooltipsManager.VIEWED_SHARED_MEMBERS_BUTTON_TOOLTIP";
	private static final String VIEWED_CREATED_MEMBERS_BUTTON_TOOLTIP = "com.midafen.midafen.IntroTooltipsManager.VIEWED_CREATED_MEMBERS_BUTTON_TOOLTIP";
	private static final String VIEWED_GALLERY_TOOLTIP = "com.midafen.midafen.IntroTooltipsManager.VIEWED_GALLERY_TOOLTIP";
	private static final String VIEWED_ADD_FRIENDS_BUTTON_TOOLTIP = "com.midafen.midafen.IntroTooltipsManager.VIEWED_ADD_FRIENDS_BUTTON_TOOLTIP";

	/**
	 * Removing a key, rather than writing false, makes getBoolean fall back to its default.
	 * VIEWED_NEW_ALBUM is not among the removed keys, so userViewedNewAlbum keeps its value across
	 * a reset.
	 */
	public static void resetTooltips(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove(VIEWED_SHARED_ALBUM);
		editor.remove(VIEWED_SHARED_MEMBERS_BUTTON_TOOLTIP);
		editor.remove(VIEWED_GALLERY_TOOLTIP);
		editor.remove(VIEWED_CREATED_MEMBERS_BUTTON_TOOLTIP);
		editor.remove(VIEWED_ADD_FRIENDS_BUTTON_TOOLTIP);

		// commit writes to disk synchronously on the calling thread before returning. All five
		// removals are applied as one edit.
		editor.commit();
	}

	public static boolean userViewedSharedAlbum(Context context) {
		return getBoolean(context, VIEWED_SHARED_ALBUM);
	}

	public static void setUserViewedSharedAlbum(Context context) {
		setBoolean(context, VIEWED_SHARED_ALBUM);
	}

	public static boolean userViewedNewAlbum(Context context) {
		return getBoolean(context, VIEWED_NEW_ALBUM);
	}

	public static void setUserViewedNewAlbum(Context context) {
		setBoolean(context, VIEWED_NEW_ALBUM);
	}

	public static boolean userViewedSharedMembersButtonTooltip(Context context) {
		return getBoolean(context, VIEWED_SHARED_MEMBERS_BUTTON_TOOLTIP);
	}

	public static void setUserViewedSharedMembersButtonTooltip(Context context) {
		setBoolean(context, VIEWED_SHARED_MEMBERS_BUTTON_TOOLTIP);
	}

	public static boolean userViewedCreatedMembersButtonTooltip(Context context) {
		return getBoolean(context, VIEWED_CREATED_MEMBERS_BUTTON_TOOLTIP);
	}

	public static void setUserViewedCreatedMembersButtonTooltip(Context context) {
		setBoolean(context, VIEWED_CREATED_MEMBERS_BUTTON_TOOLTIP);
	}

	public static boolean userViewedGalleryTooltip(Context context) {
		return getBoolean(context, VIEWED_GALLERY_TOOLTIP);
	}

	public static void setUserViewedGalleryTooltip(Context context) {
		setBoolean(context, VIEWED_GALLERY_TOOLTIP);
	}

	public static boolean userViewedAddFriendsButtonTooltip(Context context) {
		return getBoolean(context, VIEWED_ADD_FRIENDS_BUTTON_TOOLTIP);
	}

	public static void setUserViewedAddFriendsButtonTooltip(Context context) {
		setBoolean(context, VIEWED_ADD_FRIENDS_BUTTON_TOOLTIP);
	}

	/**
	 * Private constructor: the class holds only static methods and is never instantiated.
	 */
	private IntroTooltipsManager() {
	}

	/**
	 * A key that was never set, or that was removed, reads as false, which means the tooltip has
	 * not been viewed.
	 */
	private static boolean getBoolean(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(key, false);
	}

	/**
	 * Only ever stores true. No method writes false, so flags are cleared only through
	 * resetTooltips.
	 */
	private static void setBoolean(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, true);

		editor.commit();
	}
}
