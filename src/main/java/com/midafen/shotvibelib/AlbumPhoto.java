/*
 * Gives album photo lists one element type for server photos and uploading photos. Each
 * constructor sets one field and leaves the other null, and callers tell them apart by testing
 * getServerPhoto for null.
 */
package com.midafen.shotvibelib;

/*
 * Either a photo on the server or one still uploading
 */
public class AlbumPhoto {
	private final AlbumServerPhoto mServerPhoto;
	private final AlbumUploadingPhoto mUploadingPhoto;

	public AlbumPhoto(AlbumServerPhoto serverPhoto) {
		mServerPhoto = serverPhoto;
		mUploadingPhoto = null;
	}

	public AlbumPhoto(AlbumUploadingPhoto uploadingPhoto) {
		mServerPhoto = null;
		mUploadingPhoto = uploadingPhoto;
	}

	public AlbumServerPhoto getServerPhoto() {
		return mServerPhoto;
	}

	public AlbumUploadingPhoto getUploadingPhoto() {
		return mUploadingPhoto;
	}

	public String getAuthorNickname() {
		if (mServerPhoto != null) {
			return mServerPhoto.getAuthor().getMemberNickname();
		} else {
			return mUploadingPhoto.getAuthorNickname();
		}
	}
}
