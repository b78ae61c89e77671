/*
 * Owns the in-memory album list and per-album contents that back the album screens, mirrors them
 * into MidaFenDB and refreshes them from MidaFenAPI. Fetched data goes through storeAlbumList or
 * storeAlbumContents. These update memory under mLock, queue thumbnails for photos not seen
 * before, write the DB and then post to listeners on the main thread. Contents given to listeners
 * are the server contents with UploadManager's uploading photos appended. Each contents store also
 * rebuilds that album's summary, so the list screen follows the album screen.
 */
package com.midafen.shotvibelib;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Keeps the album list and album contents (cached in MidaFenDB), refreshes
 * them from the server and runs the photo uploads. Listeners are called on
 * the main thread.
 */
public class AlbumManager {
	private static final String TAG = "AlbumManager";

	// Latest photos kept in a summary built from album contents
	private static final int NUM_LATEST_PHOTOS = 3;

	// Shown on the user's own uploading photos when the nickname is not known
	private static final String OWN_NICKNAME_FALLBACK = "Me";

	/**
	 * Callbacks for the album list screen. The begin and end calls come only for refreshes started
	 * with userRefresh true, and the end call gets null on success.
	 */
	public interface AlbumListListener {
		void onAlbumListBeginUserRefresh();

		void onAlbumListNewContent(ArrayList<AlbumSummary> albums);

		void onAlbumListEndUserRefresh(APIException error);
	}

	/**
	 * Callbacks for one album's screen, registered per album id. New content always includes
	 * uploading photos, and the progress call carries only the album id.
	 */
	public interface AlbumContentsListener {
		void onAlbumContentsBeginUserRefresh(long albumId);

		void onAlbumContentsNewContent(long albumId, AlbumContents albumContents);

		void onAlbumContentsEndUserRefresh(APIException error);

		void onAlbumContentsUploadsProgressed(long albumId);
	}

	private final MidaFenAPI mApi;
	private final MidaFenDB mDb;
	private final PhotoDownloadManager mPhotoDownloadManager;
	private final UploadManager mUploadManager;

	/**
	 * Guards the album list, the contents map and both listener collections. None of the shown
	 * synchronized blocks calls the DB or the server while holding it.
	 */
	private final Object mLock = new Object();
	// Most recently updated first (guarded by mLock)
	private ArrayList<AlbumSummary> mAlbumList;
	// Server contents (no uploading photos) of the albums loaded so far (guarded by mLock)
	private final Map<Long, AlbumContents> mAlbumContents = new HashMap<Long, AlbumContents>();

	private final ArrayList<AlbumListListener> mAlbumListListeners = new ArrayList<AlbumListListener>();
	/**
	 * Keyed by album id. An entry is removed when its last listener goes, so a present key always
	 * has at least one listener.
	 */
	private final Map<Long, ArrayList<AlbumContentsListener>> mAlbumContentsListeners = new HashMap<Long, ArrayList<AlbumContentsListener>>();

	// Refreshes of one kind run one after the other, so an older answer never replaces a newer one
	private final Object mAlbumListRefreshLock = new Object();
	private final Object mAlbumContentsRefreshLock = new Object();

	public AlbumManager(MidaFenAPI api, MidaFenDB db, PhotoDownloadManager photoDownloadManager,
			UploadStateDB uploadStateDB, BackgroundTaskManager backgroundTaskManager,
			FileSystemManager fileSystemManager, String uploadsDir, PhotoResizer photoResizer) {
		mApi = api;
		mDb = db;
		mPhotoDownloadManager = photoDownloadManager;

		// A failed DB read starts from an empty list instead of failing construction; the next
		// list refresh fills it.
		try {
			mAlbumList = mDb.getAlbumList();
		} catch (SQLException e) {
			Log.e(TAG, "Error reading cached albums: " + e);
			mAlbumList = new ArrayList<AlbumSummary>();
		}

		mUploadManager = new UploadManager(mApi, uploadStateDB, photoDownloadManager, backgroundTaskManager,
				fileSystemManager, uploadsDir, photoResizer, new UploadManager.Listener() {
			@Override
			public void onUploadsChanged(long albumId) {
				// The set of uploading photos changed, so listeners get freshly merged contents
				// while the cached server contents stay as they are.
				publishAlbumContents(albumId);
			}

			@Override
			public void onUploadsProgressed(long albumId) {
				publishUploadsProgressed(albumId);
			}

			@Override
			public void onPhotosAdded(long albumId, AlbumContents newContents) {
				// After any refresh already fetching, whose answer may predate the photos
				synchronized (mAlbumContentsRefreshLock) {
					// Goes through the same store path as a refresh, so the summary is rebuilt and
					// both kinds of listener are notified.
					storeAlbumContents(newContents);
				}
			}

			@Override
			public void onOriginalUploaded(long albumId) {
				// Fetches the album again without begin or end callbacks, so the photo's server
				// data, including its uploading-original flag, is reloaded.
				refreshAlbumContents(albumId, false);
			}
		});
		// Runs only after mUploadManager is assigned, because its callbacks end in
		// getAlbumContentsWithUploads, which reads that field. The nickname lookup reads the DB on
		// the constructing thread.
		mUploadManager.resumePendingUploads(getOwnNickname());
	}

	public MidaFenAPI getMidaFenAPI() {
		return mApi;
	}

	public MidaFenDB getMidaFenDB() {
		return mDb;
	}

	/*
	 * Registers the listener and returns the cached albums (empty before the first refresh)
	 */
	public List<AlbumSummary> addAlbumListListener(AlbumListListener listener) {
		// Adding and copying under one lock means the listener gets either this snapshot or every
		// publish after it, since a publish reads the list when it runs.
		synchronized (mLock) {
			mAlbumListListeners.add(listener);
			// A copy, so edits by the caller never reach the shared list.
			return new ArrayList<AlbumSummary>(mAlbumList);
		}
	}

	public void removeAlbumListListener(AlbumListListener listener) {
		synchronized (mLock) {
			mAlbumListListeners.remove(listener);
		}
	}

	/*
	 * A snapshot of the cached albums, most recently updated first. Any thread.
	 */
	public List<AlbumSummary> getCachedAlbums() {
		synchronized (mLock) {
			return new ArrayList<AlbumSummary>(mAlbumList);
		}
	}

	/*
	 * Fetches the album list in the background. Any thread.
	 */
	public void refreshAlbumList(final boolean userRefresh) {
		// All network work leaves the calling thread. The begin callback is posted before the
		// fetch starts and the end callback after it finishes.
		ThreadUtil.runInBackgroundThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				if (userRefresh) {
					ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
						@Override
						public void run() {
							for (AlbumListListener listener : copyAlbumListListeners()) {
								listener.onAlbumListBeginUserRefresh();
							}
						}
					});
				}

				APIException error = null;
				// A second list refresh blocks here until the first has stored its answer, then
				// fetches again.
				synchronized (mAlbumListRefreshLock) {
					try {
						// On success, storeAlbumList posts its new-content publish before the end
						// callback below is posted.
						storeAlbumList(mApi.getAlbums());
					} catch (APIException e) {
						Log.e(TAG, "Error refreshing albums: " + e.getMessage());
						// A failure keeps the cached list. Only user refreshes report it to
						// listeners; background ones just log it.
						error = e;
					}
				}

				if (userRefresh) {
					// The anonymous class can capture only a final variable, hence this copy.
					final APIException finalError = error;
					ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
						@Override
						public void run() {
							for (AlbumListListener listener : copyAlbumListListeners()) {
								listener.onAlbumListEndUserRefresh(finalError);
							}
						}
					});
				}
			}
		});
	}

	/*
	 * Registers the listener and returns the album's cached contents, or null
	 * when there are none yet (they are then fetched)
	 */
	public AlbumContents addAlbumContentsListener(long albumId, AlbumContentsListener listener) {
		synchronized (mLock) {
			ArrayList<AlbumContentsListener> listeners = mAlbumContentsListeners.get(albumId);
			if (listeners == null) {
				listeners = new ArrayList<AlbumContentsListener>();
				mAlbumContentsListeners.put(albumId, listeners);
			}
			listeners.add(listener);
		}

		// Registration comes first so that the fetch started below reaches this listener. This
		// read may go to the DB on the calling thread.
		AlbumContents contents = getAlbumContentsWithUploads(albumId);
		if (contents == null) {
			// With nothing cached, a quiet fetch starts and its result arrives through
			// onAlbumContentsNewContent, while the caller gets null now.
			refreshAlbumContents(albumId, false);
		}
		return contents;
	}

	public void removeAlbumContentsListener(long albumId, AlbumContentsListener listener) {
		synchronized (mLock) {
			ArrayList<AlbumContentsListener> listeners = mAlbumContentsListeners.get(albumId);
			if (listeners != null) {
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					mAlbumContentsListeners.remove(albumId);
				}
			}
		}
	}

	/*
	 * Fetches the album's contents in the background. Any thread.
	 */
	public void refreshAlbumContents(final long albumId, final boolean userRefresh) {
		ThreadUtil.runInBackgroundThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				if (userRefresh) {
					ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
						@Override
						public void run() {
							for (AlbumContentsListener listener : copyAlbumContentsListeners(albumId)) {
								listener.onAlbumContentsBeginUserRefresh(albumId);
							}
						}
					});
				}

				APIException error = null;
				// One lock covers every album, so refreshes of different albums also wait for each
				// other.
				synchronized (mAlbumContentsRefreshLock) {
					try {
						// The new contents replace the cache and summary, and are published before
						// the end callback is posted.
						storeAlbumContents(mApi.getAlbumContents(albumId));
					} catch (APIException e) {
						Log.e(TAG, "Error refreshing album " + albumId + ": " + e.getMessage());
						error = e;
					}
				}

				if (userRefresh) {
					final APIException finalError = error;
					ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
						@Override
						public void run() {
							for (AlbumContentsListener listener : copyAlbumContentsListeners(albumId)) {
								listener.onAlbumContentsEndUserRefresh(finalError);
							}
						}
					});
				}
			}
		});
	}

	/*
	 * Returns at once. The photos show in the album's contents while they upload.
	 */
	public void uploadPhotos(long albumId, List<PhotoUploadRequest> photoUploadRequests) {
		mUploadManager.uploadPhotos(albumId, photoUploadRequests, getOwnNickname());
	}

	/*
	 * Stores the time the user last saw the album, recounts its new photos and
	 * tells the server
	 */
	public void updateLastAccess(final long albumId, final DateTime lastAccess) {
		// Only an album whose contents are in memory gets its new-photo count redone. Otherwise
		// the time is still stored and sent, and the summary keeps its old count until the next
		// contents store.
		AlbumSummary newSummary = null;
		synchronized (mLock) {
			AlbumContents contents = mAlbumContents.get(albumId);
			if (contents != null) {
				// A copy with the new time replaces the cached contents; the photo and member
				// lists are shared with the old copy.
				contents = new AlbumContents(contents.getId(), contents.getName(), contents.getCreator(),
						contents.getDateUpdated(), contents.getPhotos(), contents.getMembers(), lastAccess);
				mAlbumContents.put(albumId, contents);

				// Example: with last access set to now, every photo added earlier by others stops
				// counting, so the album's new-photo count drops to 0.
				newSummary = summaryFromContents(contents);
				replaceSummary(newSummary);
			}
		}
		if (newSummary != null) {
			// Published after mLock is released, since the listeners run later on the main thread.
			publishAlbumList();
		}

		final AlbumSummary summaryToStore = newSummary;
		// The DB write and the server call run off the calling thread, in that order. A DB failure
		// is logged, and the server is still told.
		ThreadUtil.runInBackgroundThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				try {
					mDb.setAlbumLastAccess(albumId, lastAccess);
					if (summaryToStore != null) {
						// The summary is written too, so the DB's count matches the one just
						// published.
						mDb.setAlbumSummary(summaryToStore);
					}
				} catch (SQLException e) {
					Log.e(TAG, "Error storing last access: " + e);
				}

				try {
					mApi.markAlbumAsViewed(albumId, lastAccess);
				} catch (APIException e) {
					Log.e(TAG, "Error sending last access: " + e.getMessage());
				}
			}
		});
	}

	/*
	 * Takes a fetched album list: updates the cache at once, then the DB, then the listeners
	 */
	private void storeAlbumList(List<AlbumSummary> albums) {
		// Sorting a copy leaves the caller's list unchanged.
		ArrayList<AlbumSummary> sorted = new ArrayList<AlbumSummary>(albums);
		sortAlbums(sorted);

		// Ids from the old list's latest photos are collected before the swap, so only thumbnails
		// not shown before are queued.
		Set<String> knownPhotoIds = new HashSet<String>();
		synchronized (mLock) {
			for (AlbumSummary album : mAlbumList) {
				addPhotoIds(knownPhotoIds, album.getLatestPhotos());
			}

			// Replaces rather than merges: summaries that were rebuilt from contents give way to
			// the server's own.
			mAlbumList = sorted;

			// Contents of albums the user is no longer in are dropped
			Set<Long> albumIds = new HashSet<Long>();
			for (AlbumSummary album : sorted) {
				albumIds.add(album.getId());
			}
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the key set.
			Iterator<Long> it = mAlbumContents.keySet().iterator();
			while (it.hasNext()) {
				if (!albumIds.contains(it.next())) {
					it.remove();
				}
			}
		}

		for (AlbumSummary album : sorted) {
			prefetchNewThumbnails(album.getLatestPhotos(), knownPhotoIds);
		}

		try {
			mDb.setAlbumList(sorted);
		} catch (SQLException e) {
			Log.e(TAG, "Error storing albums: " + e);
		}

		// Listeners are notified last, after memory and the DB both hold the new list.
		publishAlbumList();
	}

	/*
	 * Takes fetched server contents of an album, and updates its summary from them
	 */
	private void storeAlbumContents(AlbumContents contents) {
		long albumId = contents.getId();

		// Read before the new contents are stored, and may come from the DB, so the known ids are
		// the photos seen before this answer.
		AlbumContents oldContents = getServerContents(albumId);
		Set<String> knownPhotoIds = new HashSet<String>();
		if (oldContents != null) {
			addPhotoIds(knownPhotoIds, oldContents.getPhotos());
		}

		AlbumSummary summary;
		synchronized (mLock) {
			mAlbumContents.put(albumId, contents);
			summary = summaryFromContents(contents);
			replaceSummary(summary);
		}

		// Example: if photos A and B were cached and the answer holds A, B and C, only C's
		// thumbnail is queued.
		prefetchNewThumbnails(contents.getPhotos(), knownPhotoIds);

		try {
			// If storing the contents fails, the summary write is skipped. Memory still holds the
			// new data either way.
			mDb.setAlbumContents(contents);
			mDb.setAlbumSummary(summary);
		} catch (SQLException e) {
			Log.e(TAG, "Error storing album " + albumId + ": " + e);
		}

		// Both screens are notified because the summary changed too.
		publishAlbumContents(albumId);
		publishAlbumList();
	}

	private static void addPhotoIds(Set<String> ids, List<AlbumPhoto> photos) {
		for (AlbumPhoto photo : photos) {
			// Uploading photos have no server id and are skipped.
			if (photo.getServerPhoto() != null) {
				ids.add(photo.getServerPhoto().getId());
			}
		}
	}

	private void prefetchNewThumbnails(List<AlbumPhoto> photos, Set<String> knownPhotoIds) {
		for (AlbumPhoto photo : photos) {
			AlbumServerPhoto serverPhoto = photo.getServerPhoto();
			// Photos without a server photo, or with an id already known, are skipped; the rest
			// are queued at normal priority.
			if (serverPhoto != null && !knownPhotoIds.contains(serverPhoto.getId())) {
				// (photoId, photoUrl, isThumbnail, highPriority)
				mPhotoDownloadManager.queuePhotoForDownload(serverPhoto.getId(), serverPhoto.getUrl(), true, false);
			}
		}
	}

	/*
	 * The album's server contents from memory, else from the DB; null if not cached
	 */
	private AlbumContents getServerContents(long albumId) {
		synchronized (mLock) {
			AlbumContents contents = mAlbumContents.get(albumId);
			if (contents != null) {
				return contents;
			}
		}

		AlbumContents contents;
		try {
			// The DB is read without mLock held, so a store on another thread can happen
			// meanwhile.
			contents = mDb.getAlbumContents(albumId);
		} catch (SQLException e) {
			Log.e(TAG, "Error reading album " + albumId + ": " + e);
			// A read error counts as not cached, which makes addAlbumContentsListener start a
			// fetch.
			return null;
		}

		if (contents != null) {
			synchronized (mLock) {
				// A refresh may have stored newer contents meanwhile
				if (!mAlbumContents.containsKey(albumId)) {
					mAlbumContents.put(albumId, contents);
				} else {
					contents = mAlbumContents.get(albumId);
				}
			}
		}
		return contents;
	}

	/*
	 * The cached contents with the album's uploading photos after the server
	 * photos (oldest first); null if not cached
	 */
	private AlbumContents getAlbumContentsWithUploads(long albumId) {
		AlbumContents contents = getServerContents(albumId);
		if (contents == null) {
			return null;
		}

		// A new list, so the cached server contents never gain uploading photos.
		ArrayList<AlbumPhoto> photos = new ArrayList<AlbumPhoto>(contents.getPhotos());
		for (AlbumUploadingPhoto uploadingPhoto : mUploadManager.getUploadingPhotos(albumId)) {
			// Example: 5 server photos and 2 uploads give 7 photos, with the uploads at indexes 5
			// and 6.
			photos.add(new AlbumPhoto(uploadingPhoto));
		}

		// Built anew on each call, so every caller and callback gets its own object.
		return new AlbumContents(contents.getId(), contents.getName(), contents.getCreator(),
				contents.getDateUpdated(), photos, contents.getMembers(), contents.getLastAccess());
	}

	private AlbumSummary summaryFromContents(AlbumContents contents) {
		ArrayList<AlbumPhoto> latestPhotos = new ArrayList<AlbumPhoto>();
		List<AlbumPhoto> photos = contents.getPhotos();
		// Walks from the end because photos are oldest first, so the result is newest first.
		// Example: for P1 to P5 where P5 has no server photo, the result is P4, P3, P2.
		for (int i = photos.size() - 1; i >= 0 && latestPhotos.size() < NUM_LATEST_PHOTOS; --i) {
			if (photos.get(i).getServerPhoto() != null) {
				latestPhotos.add(photos.get(i));
			}
		}

		return new AlbumSummary(contents.getId(), contents.getName(), contents.getCreator(),
				contents.getDateUpdated(), latestPhotos, countNewPhotos(contents));
	}

	private int countNewPhotos(AlbumContents contents) {
		AuthData authData = mApi.getAuthData();
		// With no auth data, -1 is used, so a photo is excluded as the user's own only if its
		// author id is -1.
		long userId = authData != null ? authData.getUserId() : -1;

		int count = 0;
		for (AlbumPhoto photo : contents.getPhotos()) {
			AlbumServerPhoto serverPhoto = photo.getServerPhoto();
			// With a null last access, every server photo not by the user counts as new.
			if (serverPhoto != null && serverPhoto.isNew(contents.getLastAccess(), userId)) {
				++count;
			}
		}
		return count;
	}

	// Call with mLock held
	private void replaceSummary(AlbumSummary summary) {
		// The list is copied and then swapped in, so mAlbumList is only ever replaced, never
		// changed in place.
		ArrayList<AlbumSummary> albums = new ArrayList<AlbumSummary>(mAlbumList);
		for (int i = 0; i < albums.size(); ++i) {
			if (albums.get(i).getId() == summary.getId()) {
				albums.remove(i);
				break;
			}
		}
		// An album not yet listed is added rather than ignored, and the sort then places it by its
		// update date.
		albums.add(summary);
		sortAlbums(albums);
		mAlbumList = albums;
	}

	private static void sortAlbums(List<AlbumSummary> albums) {
		Collections.sort(albums, new Comparator<AlbumSummary>() {
			@Override
			public int compare(AlbumSummary a1, AlbumSummary a2) {
				long t1 = a1.getDateUpdated().getTimeStamp();
				long t2 = a2.getDateUpdated().getTimeStamp();
				// Newest first. Comparing avoids the overflow a subtraction of longs could give,
				// and Collections.sort is stable, so equal timestamps keep their order.
				return t1 > t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
		});
	}

	private String getOwnNickname() {
		AuthData authData = mApi.getAuthData();
		if (authData != null) {
			try {
				// Reads the DB on whatever thread calls this, including the constructing thread.
				String nickname = mDb.getUserNickname(authData.getUserId());
				if (nickname != null) {
					return nickname;
				}
			} catch (SQLException e) {
				Log.e(TAG, "Error reading nickname: " + e);
			}
		}
		return OWN_NICKNAME_FALLBACK;
	}

	private List<AlbumListListener> copyAlbumListListeners() {
		synchronized (mLock) {
			// Callbacks loop over a copy, so a listener may register or unregister during the
			// loop, and mLock is not held while they run.
			return new ArrayList<AlbumListListener>(mAlbumListListeners);
		}
	}

	private List<AlbumContentsListener> copyAlbumContentsListeners(long albumId) {
		synchronized (mLock) {
			ArrayList<AlbumContentsListener> listeners = mAlbumContentsListeners.get(albumId);
			if (listeners == null) {
				return new ArrayList<AlbumContentsListener>();
			}
			return new ArrayList<AlbumContentsListener>(listeners);
		}
	}

	/*
	 * Gives each list listener its own copy of the current list
	 */
	private void publishAlbumList() {
		ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				// The list is read when the posted task runs, not when it was posted, so each of
				// several quick stores publishes the latest list.
				List<AlbumSummary> albums = getCachedAlbums();
				for (AlbumListListener listener : copyAlbumListListeners()) {
					// Each listener gets its own copy, so one listener's edits never show in
					// another's.
					listener.onAlbumListNewContent(new ArrayList<AlbumSummary>(albums));
				}
			}
		});
	}

	private void publishAlbumContents(final long albumId) {
		ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				List<AlbumContentsListener> listeners = copyAlbumContentsListeners(albumId);
				// With no listener for the album, no merged contents are built, which also skips a
				// possible DB read.
				if (listeners.isEmpty()) {
					return;
				}
				// When the contents are not in memory, this reads the DB on the main thread. If
				// nothing is cached, nothing is sent.
				AlbumContents contents = getAlbumContentsWithUploads(albumId);
				if (contents == null) {
					return;
				}
				for (AlbumContentsListener listener : listeners) {
					listener.onAlbumContentsNewContent(albumId, contents);
				}
			}
		});
	}

	private void publishUploadsProgressed(final long albumId) {
		ThreadUtil.runInMainThread(new ThreadUtil.Runnable() {
			@Override
			public void run() {
				for (AlbumContentsListener listener : copyAlbumContentsListeners(albumId)) {
					// Only the id is sent; listeners re-read the uploading photos they already
					// hold.
					listener.onAlbumContentsUploadsProgressed(albumId);
				}
			}
		});
	}
}
