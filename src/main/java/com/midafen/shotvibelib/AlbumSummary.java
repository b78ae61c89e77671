/*
 * The album-list entry for one album: its identity, the update time the list is sorted by, a few
 * latest server photos for previews and the count of photos new to the user.
 */
package com.midafen.shotvibelib;

import java.util.List;

public class AlbumSummary extends AlbumBase {
	private final DateTime mDateUpdated;
	private final List<AlbumPhoto> mLatestPhotos;
	private final int mNumNewPhotos;

	public AlbumSummary(long id, String name, AlbumUser creator, DateTime dateUpdated, List<AlbumPhoto> latestPhotos, int numNewPhotos) {
		super(id, name, creator);
		mDateUpdated = dateUpdated;
		mLatestPhotos = latestPhotos;
		mNumNewPhotos = numNewPhotos;
	}

	public DateTime getDateUpdated() {
		return mDateUpdated;
	}

	// Newest first, server photos only
	public List<AlbumPhoto> getLatestPhotos() {
		return mLatestPhotos;
	}

	public int getNumNewPhotos() {
		return mNumNewPhotos;
	}
}
