/*
 * An immutable row handed to the contacts listener, made of a contact plus the state of its server
 * lookup. PhoneContactsManager caches these by number and then builds fresh rows that pair the
 * current contact with the cached user id and avatar.
 */
package com.midafen.shotvibelib;

public class PhoneContactDisplayData {
	private final PhoneContact mPhoneContact;
	private final boolean mIsLoading;
	private final Long mUserId;
	private final String mAvatarUrl;

	public PhoneContactDisplayData(PhoneContact phoneContact, boolean isLoading, Long userId, String avatarUrl) {
		mPhoneContact = phoneContact;
		mIsLoading = isLoading;
		mUserId = userId;
		mAvatarUrl = avatarUrl;
	}

	public PhoneContact getPhoneContact() {
		return mPhoneContact;
	}

	// True while the server lookup for this number is pending
	public boolean isLoading() {
		return mIsLoading;
	}

	// Null when the number is not a registered user
	public Long getUserId() {
		return mUserId;
	}

	// May be null
	public String getAvatarUrl() {
		return mAvatarUrl;
	}
}
