/*
 * Immutable identity shared by album summaries and full album contents: the numeric id, the name
 * and the creating user.
 */
package com.midafen.shotvibelib;

public class AlbumBase {
	private final long mId;
	private final String mName;
	private final AlbumUser mCreator;

	public AlbumBase(long id, String name, AlbumUser creator) {
		mId = id;
		mName = name;
		mCreator = creator;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public AlbumUser getCreator() {
		return mCreator;
	}
}
