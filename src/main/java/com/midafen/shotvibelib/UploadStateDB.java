/*
 * Keeps one row per upload in progress in the uploading_photo table, behind an SQLConnection the
 * caller supplies. The constructor must run first: it compares the SQLite user_version with
 * DATABASE_VERSION and creates or migrates the schema before any row method is used. After that,
 * insert, update, delete and read go through synchronized methods, so one object's callers never
 * interleave their statements. Rows store enums as ordinals and may hold NULL file names and photo
 * id; reading maps them back into AlbumUploadingPhoto objects.
 */
package com.midafen.shotvibelib;

import java.util.List;

/*
 * Persists the uploads in progress, so they resume after a restart
 */
public class UploadStateDB {
	private static final String TAG = "UploadStateDB";

	private static final int DATABASE_VERSION = 3;
	private static final String CREATE_SCRIPT = "upload_state_db.sql";

	private final SQLConnection mConn;

	// The upload manager currently working from this DB
	private UploadManager mOwner;

	/**
	 * Version 0 runs the create script. Versions 1 and 2 run the migrations in sequence: for 1,
	 * the 1→2 step sets version to 2, so the 2→3 step follows in the same transaction. Every path
	 * that doesn't return early then stamps user_version with 3.
	 */
	public UploadStateDB(SQLConnection conn) throws SQLException {
		mConn = conn;

		int version = MidaFenDB.getUserVersion(mConn);
		if (version == DATABASE_VERSION) {
			return;
		}

		// The success mark is set only after the version stamp, so endTransaction in the finally
		// block is reached without it if any step throws.
		mConn.beginTransaction();
		try {
			if (version == 0) {
				Log.d(TAG, "Creating DB");
				mConn.executeSQLScript(CREATE_SCRIPT);
			} else {
				if (version == 1) {
					UploadStateDBMigrations.upgradeFromVersion_1_to_2(mConn);
					// This reassignment is what lets the next check run the second migration for a
					// version 1 database.
					version = 2;
				}
				if (version == 2) {
					UploadStateDBMigrations.upgradeFromVersion_2_to_3(mConn);
				}
			}
			mConn.update("PRAGMA user_version = " + DATABASE_VERSION);

			mConn.setTransactionSuccesful();
		} finally {
			mConn.endTransaction();
		}
	}

	/*
	 * Makes manager the one working from this DB, and returns the previous one
	 */
	synchronized UploadManager setOwner(UploadManager manager) {
		// Swapping the owner and returning the old one happen under the object's lock, so two
		// callers can't both see the same previous owner.
		UploadManager previous = mOwner;
		mOwner = manager;
		return previous;
	}

	/*
	 * Stores a new upload and returns its row id
	 */
	// (SQLValues.add binds a null String as NULL)
	synchronized long insertUploadingPhoto(AlbumUploadingPhoto photo) throws SQLException {
		// The insert and the last_insert_rowid() read share one transaction and the object's lock,
		// so the id read back belongs to this insert and not to a later one.
		mConn.beginTransaction();
		try {
			// Strategy and state are stored as enum ordinals, so reordering either enum's
			// constants would change how existing rows are read back. The id column is left for
			// SQLite to assign.
			mConn.update("INSERT INTO uploading_photo (album_id, upload_strategy, upload_state, tmp_file, upload_file, thumb_file, photo_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
					SQLValues.create()
							.add(photo.getAlbumId())
							.add(photo.getStrategy().ordinal())
							.add(photo.getState().ordinal())
							.add(photo.getTmpFile())
							.add(photo.getUploadFile())
							.add(photo.getThumbFile())
							.add(photo.getPhotoId()));

			long id;
			SQLCursor cursor = mConn.query("SELECT last_insert_rowid()");
			try {
				// The result of moveToNext is not checked, because last_insert_rowid() always
				// yields one row.
				cursor.moveToNext();
				id = cursor.getLong(0);
			} finally {
				cursor.close();
			}

			mConn.setTransactionSuccesful();
			return id;
		} finally {
			mConn.endTransaction();
		}
	}

	/**
	 * Matches on photo.getId() and rewrites only the mutable columns; album_id and tmp_file keep
	 * their inserted values. An id with no row changes nothing.
	 */
	synchronized void updateUploadingPhoto(AlbumUploadingPhoto photo) throws SQLException {
		mConn.update("UPDATE uploading_photo SET upload_strategy = ?, upload_state = ?, upload_file = ?, thumb_file = ?, photo_id = ? WHERE id = ?",
				SQLValues.create()
						.add(photo.getStrategy().ordinal())
						.add(photo.getState().ordinal())
						.add(photo.getUploadFile())
						.add(photo.getThumbFile())
						.add(photo.getPhotoId())
						.add(photo.getId()));
	}

	synchronized void deleteUploadingPhoto(long id) throws SQLException {
		mConn.update("DELETE FROM uploading_photo WHERE id = ?", SQLValues.create().add(id));
	}

	/*
	 * All stored uploads, oldest first
	 */
	synchronized List<AlbumUploadingPhoto> getUploadingPhotos(String authorNickname) throws SQLException {
		// authorNickname is not stored in the table; every returned photo gets the value passed
		// in.
		ArrayList<AlbumUploadingPhoto> result = new ArrayList<AlbumUploadingPhoto>();

		SQLCursor cursor = mConn.query("SELECT id, album_id, upload_strategy, upload_state, tmp_file, upload_file, thumb_file, photo_id FROM uploading_photo ORDER BY id");
		try {
			while (cursor.moveToNext()) {
				// The constructor takes state before strategy, so column 3 is read before column
				// 2. A stored ordinal outside an enum's range makes values()[...] throw. tmp_file
				// is read directly, while the three nullable columns go through getStringOrNull.
				result.add(new AlbumUploadingPhoto(
						cursor.getLong(0),
						cursor.getLong(1),
						authorNickname,
						AlbumUploadingPhoto.State.values()[cursor.getInt(3)],
						AlbumUploadingPhoto.UploadStrategy.values()[cursor.getInt(2)],
						cursor.getString(4),
						getStringOrNull(cursor, 5),
						getStringOrNull(cursor, 6),
						getStringOrNull(cursor, 7)));
			}
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Checks isNull first, so a NULL column comes back as Java null whatever getString would
	 * return for it.
	 */
	private static String getStringOrNull(SQLCursor cursor, int index) throws SQLException {
		if (cursor.isNull(index)) {
			return null;
		}
		return cursor.getString(index);
	}
}
