/*
 * One reaction on a photo: the user who gave it and the emoticon name they chose.
 */
package com.midafen.shotvibelib;

public class AlbumPhotoGlance {
	private final AlbumUser mAuthor;
	private final String mEmoticonName;

	public AlbumPhotoGlance(AlbumUser author, String emoticonName) {
		mAuthor = author;
		mEmoticonName = emoticonName;
	}

	public AlbumUser getAuthor() {
		return mAuthor;
	}

	public String getEmoticonName() {
		return mEmoticonName;
	}
}
