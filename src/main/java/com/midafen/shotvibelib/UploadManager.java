/*
 * Tracks every unfinished upload in mPhotos and in UploadStateDB, moving each one through
 * PreparingFiles, Uploading, Uploaded or AddingToAlbum, and UploadingOriginal. uploadPhotos adds
 * photos to memory at once, and a saver thread then writes each file and stores its row before
 * starting the worker. Only one worker runs at a time, guarded by mWorkerRunning. It picks the
 * photo in the earliest step, runs that step and stores the outcome, and after a server error it
 * sleeps and retries. Listener calls come from these background threads. resumePendingUploads
 * makes this manager the DB owner and stops the previous owner's worker.
 */
package com.midafen.shotvibelib;

import java.io.File;
import java.util.List;
import java.util.UUID;

/*
 * Runs the photo uploads of an AlbumManager. Requests are saved to files at
 * once; a single worker then carries each photo through its steps and keeps
 * every step in UploadStateDB, so that a new manager resumes them.
 */
class UploadManager {
	private static final String TAG = "UploadManager";

	// The resized copy fits the largest display size the app downloads (r_fhd)
	private static final int UPLOAD_MAX_WIDTH = 1920;
	/**
	 * The resizer also accepts a fit inside 1080 x 1920, so portrait photos get the same limit
	 * turned.
	 */
	private static final int UPLOAD_MAX_HEIGHT = 1080;
	// The thumbnail becomes the photo's thumb75 in the photo cache
	private static final int THUMB_SIZE = 75;

	/**
	 * After a failed step the worker pauses 10 s; the failed photo's state is unchanged, so it
	 * usually comes first again.
	 */
	private static final long RETRY_DELAY_MS = 10000;

	interface Listener {
		// Photos were added to or dropped from the album's uploads
		void onUploadsChanged(long albumId);

		// The state or progress of one of the album's uploads changed
		void onUploadsProgressed(long albumId);

		// Uploaded photos were added to the album; newContents come from the server
		void onPhotosAdded(long albumId, AlbumContents newContents);

		// The original of a photo already in the album has arrived
		void onOriginalUploaded(long albumId);
	}

	/**
	 * Used for original uploads, whose progress reaches no listener.
	 */
	private static final HTTPLib.ProgressListener NO_PROGRESS = new HTTPLib.ProgressListener() {
		@Override
		public void onProgress(long bytesUploaded, long bytesTotal) {
			// Not shown
		}
	};

	private final MidaFenAPI mApi;
	private final UploadStateDB mUploadStateDB;
	private final PhotoDownloadManager mPhotoDownloadManager;
	private final BackgroundTaskManager mBackgroundTaskManager;
	private final FileSystemManager mFileSystemManager;
	private final String mUploadsDir;
	private final PhotoResizer mPhotoResizer;
	private final Listener mListener;

	private final Object mLock = new Object();
	// Every unfinished upload, oldest first (guarded by mLock)
	private final ArrayList<AlbumUploadingPhoto> mPhotos = new ArrayList<AlbumUploadingPhoto>();
	/**
	 * Guarded by mLock; it stays true from the moment startWorker claims the worker until
	 * runWorker finds no work, so startWorker calls in between start no second thread.
	 */
	private boolean mWorkerRunning = false;
	// Set when a newer manager took over the DB
	private volatile boolean mStopped = false;

	UploadManager(MidaFenAPI api, UploadStateDB uploadStateDB, PhotoDownloadManager photoDownloadManager,
			BackgroundTaskManager backgroundTaskManager, FileSystemManager fileSystemManager, String uploadsDir,
			PhotoResizer photoResizer, Listener listener) {
		mApi = api;
		mUploadStateDB = uploadStateDB;
		mPhotoDownloadManager = photoDownloadManager;
		mBackgroundTaskManager = backgroundTaskManager;
		mFileSystemManager = fileSystemManager;
		mUploadsDir = uploadsDir;
		mPhotoResizer = photoResizer;
		mListener = listener;
	}

	/*
	 * Takes over the uploads stored in the DB and carries them on
	 */
	void resumePendingUploads(String authorNickname) {
		// Marking the manager that setOwner returns as stopped ends its worker at its next pick,
		// so two workers never drive the same stored rows.
		UploadManager previous = mUploadStateDB.setOwner(this);
		if (previous != null) {
			previous.mStopped = true;
		}

		List<AlbumUploadingPhoto> stored;
		try {
			// If the read fails, this manager stays the owner but carries on none of the stored
			// uploads.
			stored = mUploadStateDB.getUploadingPhotos(authorNickname);
		} catch (SQLException e) {
			Log.e(TAG, "Error reading stored uploads: " + e);
			return;
		}

		// The worker starts only if something was stored; new uploads start it later through
		// savePhoto.
		if (!stored.isEmpty()) {
			Log.d(TAG, "Resuming " + stored.size() + " uploads");
			synchronized (mLock) {
				mPhotos.addAll(stored);
			}
			startWorker();
		}
	}

	/*
	 * The album's photos that are not yet in the album, oldest first
	 */
	List<AlbumUploadingPhoto> getUploadingPhotos(long albumId) {
		ArrayList<AlbumUploadingPhoto> result = new ArrayList<AlbumUploadingPhoto>();
		synchronized (mLock) {
			for (AlbumUploadingPhoto photo : mPhotos) {
				// Photos uploading their original are left out because addToAlbum has already put
				// them in the album.
				if (photo.getAlbumId() == albumId && photo.getState() != AlbumUploadingPhoto.State.UploadingOriginal) {
					result.add(photo);
				}
			}
		}
		return result;
	}

	/*
	 * Returns at once; the requests are saved to files on a worker
	 */
	void uploadPhotos(long albumId, List<PhotoUploadRequest> requests, String authorNickname) {
		final ArrayList<AlbumUploadingPhoto> newPhotos = new ArrayList<AlbumUploadingPhoto>();
		for (PhotoUploadRequest request : requests) {
			// A random name keeps concurrent calls from sharing a file; prepareFiles derives the
			// thumbnail and resized file names from it.
			String tmpFile = new File(mUploadsDir, "upload_" + UUID.randomUUID().toString() + ".jpg").getPath();
			newPhotos.add(new AlbumUploadingPhoto(albumId, authorNickname, request, tmpFile));
		}

		synchronized (mLock) {
			mPhotos.addAll(newPhotos);
		}
		mListener.onUploadsChanged(albumId);

		ThreadUtil.runInBackgroundThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				// The background task is always reported finished, even when saving throws.
				BackgroundTaskManager.BackgroundTask task = beginBackgroundTask();
				try {
					for (AlbumUploadingPhoto photo : newPhotos) {
						savePhoto(photo);
					}
				} finally {
					task.reportFinished();
				}
			}
		});
	}

	private void savePhoto(AlbumUploadingPhoto photo) {
		// The image is written before the DB row is inserted, so the row is stored only after its
		// file.
		photo.takeRequest().saveToFile(photo.getTmpFile());

		// Stored before the worker can see it
		synchronized (mLock) {
			// The state change and the insert share mLock, which the worker holds while picking,
			// so the worker picks this photo only after the insert has been tried; a failed insert
			// is only logged and the upload goes on in memory.
			photo.setState(AlbumUploadingPhoto.State.PreparingFiles);
			try {
				photo.setId(mUploadStateDB.insertUploadingPhoto(photo));
			} catch (SQLException e) {
				Log.e(TAG, "Error storing upload: " + e);
			}
		}
		mListener.onUploadsProgressed(photo.getAlbumId());

		// Each saved photo calls this; every call after the first finds the worker running and
		// returns.
		startWorker();
	}

	private BackgroundTaskManager.BackgroundTask beginBackgroundTask() {
		return mBackgroundTaskManager.beginBackgroundTask(new BackgroundTaskManager.ExpirationHandler() {
			@Override
			public void onAppWillTerminate() {
				// Every step is stored, so the uploads resume on the next start
				Log.d(TAG, "App terminating with uploads in progress");
			}
		});
	}

	private void startWorker() {
		synchronized (mLock) {
			// The check and the claim happen in one lock hold, so two callers cannot both start a
			// worker, and a stopped manager never starts one.
			if (mWorkerRunning || mStopped) {
				return;
			}
			mWorkerRunning = true;
		}

		ThreadUtil.runInBackgroundThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				BackgroundTaskManager.BackgroundTask task = beginBackgroundTask();
				try {
					runWorker();
				} finally {
					task.reportFinished();
				}
			}
		});
	}

	private void runWorker() {
		while (true) {
			AlbumUploadingPhoto photo;
			synchronized (mLock) {
				// Clearing mWorkerRunning in the same lock hold that finds no work means a photo
				// added later makes startWorker launch a new worker instead of being missed.
				photo = mStopped ? null : pickNextPhoto();
				if (photo == null) {
					mWorkerRunning = false;
					return;
				}
			}

			try {
				runStep(photo);
			} catch (APIException e) {
				Log.e(TAG, "Upload step failed, retrying later: " + e.getMessage());
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException ie) {
					// Retry at once
				}
			}
		}
	}

	/*
	 * Local work first (so every thumbnail shows soon), then uploads, then
	 * adding to albums, then the originals. Photos still saving wait.
	 */
	private AlbumUploadingPhoto pickNextPhoto() {
		AlbumUploadingPhoto next = null;
		int nextRank = Integer.MAX_VALUE;
		for (AlbumUploadingPhoto photo : mPhotos) {
			int rank = stepRank(photo.getState());
			// The strict comparison means a state ranked MAX_VALUE is never picked, and ties go to
			// the earliest photo in mPhotos, so photos in the same step go oldest first.
			if (rank < nextRank) {
				next = photo;
				nextRank = rank;
			}
		}
		return next;
	}

	/**
	 * For example, with one photo in Uploading and one in PreparingFiles, the PreparingFiles photo
	 * is picked because 0 < 1.
	 */
	private static int stepRank(AlbumUploadingPhoto.State state) {
		switch (state) {
			case PreparingFiles:
				return 0;
			case Uploading:
				return 1;
			case Uploaded:
			case AddingToAlbum:
				return 2;
			case UploadingOriginal:
				return 3;
			default:
				return Integer.MAX_VALUE;
		}
	}

	private void runStep(AlbumUploadingPhoto photo) throws APIException {
		switch (photo.getState()) {
			case PreparingFiles:
				prepareFiles(photo);
				break;
			case Uploading:
				upload(photo);
				break;
			case Uploaded:
			case AddingToAlbum:
				// Uploaded and AddingToAlbum both lead to one batch request for the whole album,
				// which also takes in photos left in AddingToAlbum by an interrupted run.
				addToAlbum(photo.getAlbumId());
				break;
			case UploadingOriginal:
				uploadOriginal(photo);
				break;
			default:
				throw new IllegalStateException("Unexpected state: " + photo.getState());
		}
	}

	/*
	 * Writes the thumbnail and, when it is smaller than the saved file, a
	 * resized copy to upload first
	 */
	private void prepareFiles(AlbumUploadingPhoto photo) {
		long albumId = photo.getAlbumId();
		String tmpFile = photo.getTmpFile();
		// Drops the four-character ".jpg" suffix, so "upload_X.jpg" gives "upload_X_thumb.jpg" and
		// "upload_X_upload.jpg"; the saved path must end in ".jpg".
		String base = tmpFile.substring(0, tmpFile.length() - ".jpg".length());

		String thumbFile = base + "_thumb.jpg";
		// An image that cannot be decoded drops the upload instead of retrying, because a retry
		// would decode the same file again.
		if (!mPhotoResizer.saveThumbnail(tmpFile, thumbFile, THUMB_SIZE)) {
			Log.e(TAG, "Cannot read image " + tmpFile + ", upload dropped");
			mFileSystemManager.deleteFile(thumbFile);
			removePhoto(photo);
			mListener.onUploadsChanged(albumId);
			return;
		}

		String uploadFile = base + "_upload.jpg";
		AlbumUploadingPhoto.UploadStrategy strategy;
		// The resized copy is used only if it was written and is strictly smaller in bytes; for
		// example, a 300 KB copy of an 800 KB file is sent first, while a copy no smaller than its
		// source is deleted and the original is sent once.
		if (mPhotoResizer.saveScaledPhoto(tmpFile, uploadFile, UPLOAD_MAX_WIDTH, UPLOAD_MAX_HEIGHT)
				&& new File(uploadFile).length() < new File(tmpFile).length()) {
			strategy = AlbumUploadingPhoto.UploadStrategy.UploadResizedThenOriginal;
		} else {
			mFileSystemManager.deleteFile(uploadFile);
			uploadFile = null;
			strategy = AlbumUploadingPhoto.UploadStrategy.UploadOriginalDirectly;
		}

		// The paths are set before the state change and persist, so a resumed photo in Uploading
		// finds them.
		photo.setPreparedFiles(thumbFile, uploadFile, strategy);
		photo.setState(AlbumUploadingPhoto.State.Uploading);
		persist(photo);
		mListener.onUploadsProgressed(albumId);
	}

	private void upload(final AlbumUploadingPhoto photo) throws APIException {
		final long albumId = photo.getAlbumId();

		// One reservation covers every photo now in Uploading that lacks an id, so the photos that
		// follow skip this call.
		if (photo.getPhotoId() == null) {
			reservePhotoIds();
		}

		boolean originalFollows = photo.getStrategy() == AlbumUploadingPhoto.UploadStrategy.UploadResizedThenOriginal;
		// With the resized strategy the copy goes now and the saved file goes later in
		// uploadOriginal; otherwise the saved file is sent here, once.
		String file = originalFollows ? photo.getUploadFile() : photo.getTmpFile();
		try {
			mApi.uploadPhoto(photo.getPhotoId(), file, originalFollows, new HTTPLib.ProgressListener() {
				private int mLastPercent = -1;

				@Override
				public void onProgress(long bytesUploaded, long bytesTotal) {
					if (bytesTotal <= 0) {
						return;
					}
					// Listeners hear of whole-percent steps only
					int percent = (int) (bytesUploaded * 100 / bytesTotal);
					if (percent != mLastPercent) {
						mLastPercent = percent;
						photo.setUploadProgress(percent / 100.0f);
						mListener.onUploadsProgressed(albumId);
					}
				}
			});
		} catch (APIException e) {
			// The state stays Uploading, so after the worker's pause the step runs again from the
			// start with progress shown as zero.
			photo.setUploadProgress(0.0f);
			mListener.onUploadsProgressed(albumId);
			throw e;
		}

		photo.setUploadProgress(1.0f);
		photo.setState(AlbumUploadingPhoto.State.Uploaded);
		persist(photo);
		mListener.onUploadsProgressed(albumId);
	}

	/*
	 * One request for every photo ready to upload that has no id yet
	 */
	private void reservePhotoIds() throws APIException {
		ArrayList<AlbumUploadingPhoto> waiting = new ArrayList<AlbumUploadingPhoto>();
		synchronized (mLock) {
			for (AlbumUploadingPhoto photo : mPhotos) {
				if (photo.getState() == AlbumUploadingPhoto.State.Uploading && photo.getPhotoId() == null) {
					waiting.add(photo);
				}
			}
		}

		// Ids are matched by position, the i-th id to the i-th waiting photo, and each is stored
		// so a resumed run does not reserve ids again.
		List<String> photoIds = mApi.reservePhotoIds(waiting.size());
		for (int i = 0; i < waiting.size(); ++i) {
			waiting.get(i).setPhotoId(photoIds.get(i));
			persist(waiting.get(i));
		}
	}

	/*
	 * Adds all the album's uploaded photos in one request
	 */
	private void addToAlbum(long albumId) throws APIException {
		ArrayList<AlbumUploadingPhoto> batch = new ArrayList<AlbumUploadingPhoto>();
		synchronized (mLock) {
			for (AlbumUploadingPhoto photo : mPhotos) {
				AlbumUploadingPhoto.State state = photo.getState();
				if (photo.getAlbumId() == albumId
						&& (state == AlbumUploadingPhoto.State.Uploaded || state == AlbumUploadingPhoto.State.AddingToAlbum)) {
					batch.add(photo);
				}
			}
		}

		ArrayList<String> photoIds = new ArrayList<String>();
		for (AlbumUploadingPhoto photo : batch) {
			// Every photo is marked and stored before the request, so if the run ends mid-request,
			// a resumed run repeats the add for these photos.
			photo.setState(AlbumUploadingPhoto.State.AddingToAlbum);
			persist(photo);
			photoIds.add(photo.getPhotoId());
		}
		mListener.onUploadsProgressed(albumId);

		AlbumContents newContents = mApi.albumAddPhotos(albumId, photoIds);

		for (AlbumUploadingPhoto photo : batch) {
			// Seeds the photo cache, so the thumbnail is not downloaded again
			mPhotoDownloadManager.takePhotoThumbnailFile(photo.getPhotoId(), photo.getThumbFile());

			// For the resized strategy only the resized copy is deleted, and the saved file stays
			// for uploadOriginal; photos sent whole are finished here.
			if (photo.getStrategy() == AlbumUploadingPhoto.UploadStrategy.UploadResizedThenOriginal) {
				mFileSystemManager.deleteFile(photo.getUploadFile());
				photo.setState(AlbumUploadingPhoto.State.UploadingOriginal);
				persist(photo);
			} else {
				removePhoto(photo);
			}
		}

		mListener.onPhotosAdded(albumId, newContents);
	}

	private void uploadOriginal(AlbumUploadingPhoto photo) throws APIException {
		mApi.uploadPhotoOriginal(photo.getPhotoId(), photo.getTmpFile(), NO_PROGRESS);

		// If the run ends after the upload but before this removal, the stored state is still
		// UploadingOriginal, so a resumed run sends the original again.
		removePhoto(photo);
		mListener.onOriginalUploaded(photo.getAlbumId());
	}

	/*
	 * Forgets a finished or dropped upload and deletes its saved file
	 */
	private void removePhoto(AlbumUploadingPhoto photo) {
		synchronized (mLock) {
			mPhotos.remove(photo);
		}
		try {
			mUploadStateDB.deleteUploadingPhoto(photo.getId());
		} catch (SQLException e) {
			Log.e(TAG, "Error deleting upload: " + e);
		}
		mFileSystemManager.deleteFile(photo.getTmpFile());
	}

	/**
	 * DB errors are logged, not thrown, so a failed write leaves the DB one step behind memory,
	 * and a resumed run repeats that step.
	 */
	private void persist(AlbumUploadingPhoto photo) {
		try {
			mUploadStateDB.updateUploadingPhoto(photo);
		} catch (SQLException e) {
			Log.e(TAG, "Error storing upload: " + e);
		}
	}
}
