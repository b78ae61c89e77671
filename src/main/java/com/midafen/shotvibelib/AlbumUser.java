/*
 * Immutable record of an album user's id, nickname and avatar URL, built both from server JSON and
 * from cached database rows.
 */
package com.midafen.shotvibelib;

public class AlbumUser {
	private final long mMemberId;
	private final String mMemberNickname;
	private final String mMemberAvatarUrl;

	public AlbumUser(long memberId, String memberNickname, String memberAvatarUrl) {
		mMemberId = memberId;
		mMemberNickname = memberNickname;
		mMemberAvatarUrl = memberAvatarUrl;
	}

	public long getMemberId() {
		return mMemberId;
	}

	public String getMemberNickname() {
		return mMemberNickname;
	}

	// May be null
	public String getMemberAvatarUrl() {
		return mMemberAvatarUrl;
	}
}
