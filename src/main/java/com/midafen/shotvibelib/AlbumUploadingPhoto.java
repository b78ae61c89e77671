/*
 * Mutable record of one photo upload, shared between the upload manager's threads and the UI. The
 * first constructor starts a fresh upload in Saving with id -1. The second rebuilds an upload from
 * saved state. Fields that change during the upload go through synchronized methods, while album,
 * author and temp file are final and read without locking. setPreparedFiles supplies the thumbnail
 * file, upload file and strategy together.
 */
package com.midafen.shotvibelib;

/*
 * A photo on its way to an album. The upload manager changes it in place;
 * the UI re-reads it on onAlbumContentsUploadsProgressed.
 */
public class AlbumUploadingPhoto {
	/*
	 * Stored as upload_state in UploadStateDB (ordinal), so keep the order
	 */
	public enum State {
		Saving,
		PreparingFiles,
		Uploading,
		Uploaded,
		AddingToAlbum,
		UploadingOriginal
	}

	/*
	 * Stored as upload_strategy in UploadStateDB (ordinal)
	 */
	enum UploadStrategy {
		// The saved file itself is uploaded
		UploadOriginalDirectly,
		// A resized copy is uploaded and added first, the original follows
		UploadResizedThenOriginal
	}

	private final long mAlbumId;
	private final String mAuthorNickname;
	private final String mTmpFile;

	/**
	 * -1 for a new upload until setId is called; a restored upload gets its id from the
	 * constructor.
	 */
	private long mId;
	/**
	 * Held only until takeRequest hands it over; restored uploads never have one.
	 */
	private PhotoUploadRequest mRequest;
	private State mState;
	private UploadStrategy mStrategy;
	private float mUploadProgress;
	private String mUploadFile;
	private String mThumbFile;
	/**
	 * Null for a new upload until setPhotoId is called.
	 */
	private String mPhotoId;

	// A new upload, before its request is saved to tmpFile
	AlbumUploadingPhoto(long albumId, String authorNickname, PhotoUploadRequest request, String tmpFile) {
		mAlbumId = albumId;
		mAuthorNickname = authorNickname;
		mRequest = request;
		mTmpFile = tmpFile;
		mId = -1;
		mState = State.Saving;
		// Default strategy until setPreparedFiles supplies another.
		mStrategy = UploadStrategy.UploadOriginalDirectly;
		mUploadProgress = 0.0f;
	}

	// An upload read back from UploadStateDB
	AlbumUploadingPhoto(long id, long albumId, String authorNickname, State state, UploadStrategy strategy,
			String tmpFile, String uploadFile, String thumbFile, String photoId) {
		mId = id;
		mAlbumId = albumId;
		mAuthorNickname = authorNickname;
		mRequest = null;
		mState = state;
		mStrategy = strategy;
		// Progress is not saved, so a restored upload shows 1 in Uploaded or AddingToAlbum and 0
		// in every other state, UploadingOriginal included.
		mUploadProgress = (state == State.Uploaded || state == State.AddingToAlbum) ? 1.0f : 0.0f;
		mTmpFile = tmpFile;
		mUploadFile = uploadFile;
		mThumbFile = thumbFile;
		mPhotoId = photoId;
	}

	/**
	 * Synchronized because worker threads write these fields while the UI reads them.
	 */
	public synchronized State getState() {
		return mState;
	}

	// 0..1 while uploading
	public synchronized float getUploadProgress() {
		return mUploadProgress;
	}

	// Null only while Saving or PreparingFiles
	public synchronized String getBitmapThumbPath() {
		// The same field as getThumbFile, exposed publicly for the UI.
		return mThumbFile;
	}

	/**
	 * Final fields are read without the lock.
	 */
	public String getAuthorNickname() {
		return mAuthorNickname;
	}

	long getAlbumId() {
		return mAlbumId;
	}

	String getTmpFile() {
		return mTmpFile;
	}

	synchronized long getId() {
		return mId;
	}

	synchronized void setId(long id) {
		mId = id;
	}

	// The request is dropped once it is saved
	synchronized PhotoUploadRequest takeRequest() {
		// Example: the first call returns the request and the second returns null, so the request
		// is handed over at most once.
		PhotoUploadRequest request = mRequest;
		mRequest = null;
		return request;
	}

	synchronized void setState(State state) {
		mState = state;
	}

	synchronized UploadStrategy getStrategy() {
		return mStrategy;
	}

	synchronized void setUploadProgress(float uploadProgress) {
		mUploadProgress = uploadProgress;
	}

	synchronized String getUploadFile() {
		return mUploadFile;
	}

	synchronized String getThumbFile() {
		return mThumbFile;
	}

	/**
	 * All three are set under one lock, so a synchronized reader never sees only some of them
	 * updated.
	 */
	synchronized void setPreparedFiles(String thumbFile, String uploadFile, UploadStrategy strategy) {
		mThumbFile = thumbFile;
		mUploadFile = uploadFile;
		mStrategy = strategy;
	}

	synchronized String getPhotoId() {
		return mPhotoId;
	}

	synchronized void setPhotoId(String photoId) {
		mPhotoId = photoId;
	}
}
