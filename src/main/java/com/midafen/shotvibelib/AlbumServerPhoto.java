/*
 * A photo stored on the server, with its id, download address, author, time added and reactions.
 * AlbumManager uses the id to track which thumbnails it has already queued, and uses isNew to
 * count new photos.
 */
package com.midafen.shotvibelib;

import java.util.List;

public class AlbumServerPhoto {
	private final String mId;
	private final String mUrl;
	private final AlbumUser mAuthor;
	private final DateTime mDateAdded;
	private final List<AlbumPhotoGlance> mGlances;
	private final boolean mUploadingOriginal;

	public AlbumServerPhoto(String id, String url, AlbumUser author, DateTime dateAdded, List<AlbumPhotoGlance> glances, boolean uploadingOriginal) {
		mId = id;
		mUrl = url;
		mAuthor = author;
		mDateAdded = dateAdded;
		mGlances = glances;
		mUploadingOriginal = uploadingOriginal;
	}

	public String getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public AlbumUser getAuthor() {
		return mAuthor;
	}

	public DateTime getDateAdded() {
		return mDateAdded;
	}

	// The live list given at construction; the UI edits it in place
	public List<AlbumPhotoGlance> getGlances() {
		return mGlances;
	}

	public boolean getUploadingOriginal() {
		return mUploadingOriginal;
	}

	/*
	 * New for the user: added by someone else after the user's last access
	 */
	public boolean isNew(DateTime lastAccess, long userId) {
		// The user's own photos never count, whatever the times.
		if (mAuthor.getMemberId() == userId) {
			return false;
		}
		// Example: a photo added at 1000 with last access 900 is new. One added at 900 is not,
		// since an equal time is not after.
		return lastAccess == null || mDateAdded.getTimeStamp() > lastAccess.getTimeStamp();
	}
}
