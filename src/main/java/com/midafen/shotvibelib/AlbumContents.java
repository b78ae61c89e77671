/*
 * Full state of one album as the server reports it: identity, update time, photos, members and the
 * user's last access. AlbumManager builds copies of it with uploading photos appended.
 */
package com.midafen.shotvibelib;

import java.util.List;

public class AlbumContents extends AlbumBase {
	private final DateTime mDateUpdated;
	private final List<AlbumPhoto> mPhotos;
	private final List<AlbumMember> mMembers;
	private final DateTime mLastAccess;

	public AlbumContents(long id, String name, AlbumUser creator, DateTime dateUpdated, List<AlbumPhoto> photos, List<AlbumMember> members, DateTime lastAccess) {
		super(id, name, creator);
		mDateUpdated = dateUpdated;
		// The lists are kept as given, not copied, so every holder of the same list sees changes
		// to it.
		mPhotos = photos;
		mMembers = members;
		mLastAccess = lastAccess;
	}

	public DateTime getDateUpdated() {
		return mDateUpdated;
	}

	// Oldest first
	public List<AlbumPhoto> getPhotos() {
		return mPhotos;
	}

	public List<AlbumMember> getMembers() {
		return mMembers;
	}

	// May be null
	public DateTime getLastAccess() {
		return mLastAccess;
	}
}
