/*
 * Pairs an album user with the state of their invitation to the album: SMS sent, invitation viewed
 * or joined.
 */
package com.midafen.shotvibelib;

public class AlbumMember {
	public enum InviteStatus {
		JOINED,
		SMS_SENT,
		INVITATION_VIEWED
	}

	private final AlbumUser mUser;
	private final InviteStatus mInviteStatus;

	public AlbumMember(AlbumUser user, InviteStatus inviteStatus) {
		mUser = user;
		mInviteStatus = inviteStatus;
	}

	public AlbumUser getUser() {
		return mUser;
	}

	// May be null
	public InviteStatus getInviteStatus() {
		return mInviteStatus;
	}
}
