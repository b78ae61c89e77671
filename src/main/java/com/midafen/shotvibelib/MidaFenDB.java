/*
 * Caches albums in SQL tables through an SQLConnection. The album table holds one row per album
 * with its summary fields and a contents_cached flag, while album_latest_photo, photo,
 * photo_glance and album_member hold ordered child rows keyed by album_id and a num column, and
 * the user table holds every user these rows refer to. Writers replace an album's child rows
 * inside one transaction and reinsert them with fresh num values; readers join each child table
 * with user and rebuild the value objects in num order. The public and package methods are
 * synchronized on the instance, so the single connection is never used by two threads at once.
 */
package com.midafen.shotvibelib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Local cache of the album list, the album contents and the users seen in them
 */
public class MidaFenDB {
	private static final String TAG = "MidaFenDB";

	/**
	 * Written to user_version after the create script; only a stored version of 0 triggers
	 * creation, and any other version is left as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String CREATE_SCRIPT = "midafen_db.sql";

	private final SQLConnection mConn;

	/**
	 * The script and the version stamp run in one transaction that is marked successful only after
	 * both have run.
	 */
	public MidaFenDB(SQLConnection conn) throws SQLException {
		mConn = conn;

		mConn.beginTransaction();
		try {
			if (getUserVersion(mConn) == 0) {
				Log.d(TAG, "Creating DB");
				mConn.executeSQLScript(CREATE_SCRIPT);
				mConn.update("PRAGMA user_version = " + DATABASE_VERSION);
			}

			mConn.setTransactionSuccesful();
		} finally {
			mConn.endTransaction();
		}
	}

	/*
	 * The schema version kept in PRAGMA user_version (0 for a new DB)
	 */
	static int getUserVersion(SQLConnection conn) throws SQLException {
		SQLCursor cursor = conn.query("PRAGMA user_version");
		try {
			// No row is treated as version 0, the same as a new database.
			if (!cursor.moveToNext()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/*
	 * Returns null when the user is unknown
	 */
	public synchronized String getUserNickname(long userId) throws SQLException {
		SQLCursor cursor = mConn.query("SELECT nickname FROM user WHERE user_id = ?", SQLValues.create().add(userId));
		try {
			if (!cursor.moveToNext()) {
				// An unknown user and a stored NULL nickname both return null.
				return null;
			}
			return getStringOrNull(cursor, 0);
		} finally {
			cursor.close();
		}
	}

	/*
	 * The cached album list, most recently updated first
	 */
	synchronized ArrayList<AlbumSummary> getAlbumList() throws SQLException {
		// The first pass groups every album's latest photos by album id, so the album pass needs
		// only a map lookup per row.
		Map<Long, List<AlbumPhoto>> latestPhotos = new HashMap<Long, List<AlbumPhoto>>();

		// Ordered by album and then num, so each album's list keeps the order in which
		// writeAlbumSummary stored it.
		SQLCursor cursor = mConn.query("SELECT p.album_id, p.photo_id, p.url, p.date_added, p.uploading_original, u.user_id, u.nickname, u.avatar_url"
				+ " FROM album_latest_photo p JOIN user u ON u.user_id = p.author_id"
				+ " ORDER BY p.album_id, p.num");
		try {
			while (cursor.moveToNext()) {
				long albumId = cursor.getLong(0);
				List<AlbumPhoto> photos = latestPhotos.get(albumId);
				if (photos == null) {
					photos = new ArrayList<AlbumPhoto>();
					latestPhotos.put(albumId, photos);
				}
				// Glances are not stored for latest photos, so each gets an empty list.
				photos.add(new AlbumPhoto(new AlbumServerPhoto(
						cursor.getString(1),
						cursor.getString(2),
						readUser(cursor, 5),
						new DateTime(cursor.getLong(3)),
						new ArrayList<AlbumPhotoGlance>(),
						cursor.getInt(4) != 0)));
			}
		} finally {
			cursor.close();
		}

		ArrayList<AlbumSummary> result = new ArrayList<AlbumSummary>();

		// Newest first, by the stored microsecond date_updated.
		cursor = mConn.query("SELECT a.album_id, a.name, a.date_updated, a.num_new_photos, u.user_id, u.nickname, u.avatar_url"
				+ " FROM album a JOIN user u ON u.user_id = a.creator_id"
				+ " ORDER BY a.date_updated DESC");
		try {
			while (cursor.moveToNext()) {
				long albumId = cursor.getLong(0);
				List<AlbumPhoto> photos = latestPhotos.get(albumId);
				// An album with no stored latest photos gets an empty list, not null.
				if (photos == null) {
					photos = new ArrayList<AlbumPhoto>();
				}
				result.add(new AlbumSummary(
						albumId,
						cursor.getString(1),
						readUser(cursor, 4),
						new DateTime(cursor.getLong(2)),
						photos,
						cursor.getInt(3)));
			}
		} finally {
			cursor.close();
		}

		return result;
	}

	/*
	 * Replaces the album list. Albums missing from it are dropped with their contents.
	 */
	synchronized void setAlbumList(List<AlbumSummary> albums) throws SQLException {
		mConn.beginTransaction();
		try {
			// Ids in the new list; cached albums not among them are deleted with all their child
			// rows.
			Set<Long> newIds = new HashSet<Long>();
			for (AlbumSummary album : albums) {
				newIds.add(album.getId());
			}

			// Old ids are collected and the cursor closed before any delete, so no delete runs
			// while that query is open.
			ArrayList<Long> oldIds = new ArrayList<Long>();
			SQLCursor cursor = mConn.query("SELECT album_id FROM album");
			try {
				while (cursor.moveToNext()) {
					oldIds.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}

			for (Long id : oldIds) {
				if (!newIds.contains(id)) {
					deleteAlbum(id);
				}
			}

			// Every listed album is then upserted, which keeps last_access and the cached contents
			// of albums that already existed.
			for (AlbumSummary album : albums) {
				writeAlbumSummary(album);
			}

			mConn.setTransactionSuccesful();
		} finally {
			mConn.endTransaction();
		}
	}

	synchronized void setAlbumSummary(AlbumSummary album) throws SQLException {
		mConn.beginTransaction();
		try {
			writeAlbumSummary(album);

			mConn.setTransactionSuccesful();
		} finally {
			mConn.endTransaction();
		}
	}

	/**
	 * Runs inside the caller's transaction and removes the album row with its rows in all four
	 * child tables; user rows are left in place.
	 */
	private void deleteAlbum(long albumId) throws SQLException {
		SQLValues id = SQLValues.create().add(albumId);
		mConn.update("DELETE FROM album WHERE album_id = ?", id);
		mConn.update("DELETE FROM album_latest_photo WHERE album_id = ?", id);
		mConn.update("DELETE FROM photo WHERE album_id = ?", id);
		mConn.update("DELETE FROM photo_glance WHERE album_id = ?", id);
		mConn.update("DELETE FROM album_member WHERE album_id = ?", id);
	}

	private void writeAlbumSummary(AlbumSummary album) throws SQLException {
		// The creator row is written first so the creator_id join in getAlbumList finds it.
		storeUser(album.getCreator());

		mConn.update("UPDATE album SET name = ?, creator_id = ?, date_updated = ?, num_new_photos = ? WHERE album_id = ?",
				SQLValues.create()
						.add(album.getName())
						.add(album.getCreator().getMemberId())
						.add(album.getDateUpdated().getTimeStamp())
						.add(album.getNumNewPhotos())
						.add(album.getId()));
		// Zero changed rows means the album is new; it is inserted with no last_access and
		// contents_cached 0, so getAlbumContents returns null for it until setAlbumContents runs.
		if (mConn.changes() == 0) {
			mConn.update("INSERT INTO album (album_id, name, creator_id, date_updated, num_new_photos, last_access, contents_cached) VALUES (?, ?, ?, ?, ?, NULL, 0)",
					SQLValues.create()
							.add(album.getId())
							.add(album.getName())
							.add(album.getCreator().getMemberId())
							.add(album.getDateUpdated().getTimeStamp())
							.add(album.getNumNewPhotos()));
		}

		// Latest photos are fully replaced; num restarts at 0 and counts only stored photos, since
		// entries without a server photo are skipped: [server, local, server] are stored with num
		// 0 and 1.
		mConn.update("DELETE FROM album_latest_photo WHERE album_id = ?", SQLValues.create().add(album.getId()));
		int num = 0;
		for (AlbumPhoto photo : album.getLatestPhotos()) {
			AlbumServerPhoto serverPhoto = photo.getServerPhoto();
			if (serverPhoto == null) {
				continue;
			}
			storeUser(serverPhoto.getAuthor());
			mConn.update("INSERT INTO album_latest_photo (album_id, num, photo_id, url, author_id, date_added, uploading_original) VALUES (?, ?, ?, ?, ?, ?, ?)",
					SQLValues.create()
							.add(album.getId())
							.add(num++)
							.add(serverPhoto.getId())
							.add(serverPhoto.getUrl())
							.add(serverPhoto.getAuthor().getMemberId())
							.add(serverPhoto.getDateAdded().getTimeStamp())
							.add(serverPhoto.getUploadingOriginal() ? 1 : 0));
		}
	}

	/*
	 * The cached server contents of an album, or null if none were stored
	 */
	synchronized AlbumContents getAlbumContents(long albumId) throws SQLException {
		String name;
		DateTime dateUpdated;
		DateTime lastAccess;
		AlbumUser creator;

		// contents_cached = 1 limits this to albums whose contents setAlbumContents stored; albums
		// known only from the list return null.
		SQLCursor cursor = mConn.query("SELECT a.name, a.date_updated, a.last_access, u.user_id, u.nickname, u.avatar_url"
				+ " FROM album a JOIN user u ON u.user_id = a.creator_id"
				+ " WHERE a.album_id = ? AND a.contents_cached = 1",
				SQLValues.create().add(albumId));
		try {
			if (!cursor.moveToNext()) {
				return null;
			}
			name = cursor.getString(0);
			dateUpdated = new DateTime(cursor.getLong(1));
			// last_access may be NULL, which is returned as a null DateTime.
			lastAccess = cursor.isNull(2) ? null : new DateTime(cursor.getLong(2));
			creator = readUser(cursor, 3);
		} finally {
			cursor.close();
		}

		// Glances are loaded first and grouped by photo id so each photo row can take its list;
		// ORDER BY g.num keeps the album-wide insertion order, which also orders each photo's
		// glances.
		Map<String, List<AlbumPhotoGlance>> glances = new HashMap<String, List<AlbumPhotoGlance>>();
		cursor = mConn.query("SELECT g.photo_id, g.emoticon_name, u.user_id, u.nickname, u.avatar_url"
				+ " FROM photo_glance g JOIN user u ON u.user_id = g.author_id"
				+ " WHERE g.album_id = ? ORDER BY g.num",
				SQLValues.create().add(albumId));
		try {
			while (cursor.moveToNext()) {
				String photoId = cursor.getString(0);
				List<AlbumPhotoGlance> photoGlances = glances.get(photoId);
				if (photoGlances == null) {
					photoGlances = new ArrayList<AlbumPhotoGlance>();
					glances.put(photoId, photoGlances);
				}
				photoGlances.add(new AlbumPhotoGlance(readUser(cursor, 2), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}

		ArrayList<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
		cursor = mConn.query("SELECT p.photo_id, p.url, p.date_added, p.uploading_original, u.user_id, u.nickname, u.avatar_url"
				+ " FROM photo p JOIN user u ON u.user_id = p.author_id"
				+ " WHERE p.album_id = ? ORDER BY p.num",
				SQLValues.create().add(albumId));
		try {
			while (cursor.moveToNext()) {
				String photoId = cursor.getString(0);
				List<AlbumPhotoGlance> photoGlances = glances.get(photoId);
				// Photos without glances get an empty list.
				if (photoGlances == null) {
					photoGlances = new ArrayList<AlbumPhotoGlance>();
				}
				photos.add(new AlbumPhoto(new AlbumServerPhoto(
						photoId,
						cursor.getString(1),
						readUser(cursor, 4),
						new DateTime(cursor.getLong(2)),
						photoGlances,
						cursor.getInt(3) != 0)));
			}
		} finally {
			cursor.close();
		}

		ArrayList<AlbumMember> members = new ArrayList<AlbumMember>();
		cursor = mConn.query("SELECT m.invite_status, u.user_id, u.nickname, u.avatar_url"
				+ " FROM album_member m JOIN user u ON u.user_id = m.user_id"
				+ " WHERE m.album_id = ? ORDER BY m.num",
				SQLValues.create().add(albumId));
		try {
			while (cursor.moveToNext()) {
				// Statuses are stored by enum constant name, so valueOf needs the stored text to
				// match a current InviteStatus constant exactly.
				AlbumMember.InviteStatus inviteStatus = cursor.isNull(0) ? null : AlbumMember.InviteStatus.valueOf(cursor.getString(0));
				members.add(new AlbumMember(readUser(cursor, 1), inviteStatus));
			}
		} finally {
			cursor.close();
		}

		return new AlbumContents(albumId, name, creator, dateUpdated, photos, members, lastAccess);
	}

	/*
	 * Stores the server photos and members of an album. The album's summary
	 * fields other than its name, creator and date are kept.
	 */
	synchronized void setAlbumContents(AlbumContents album) throws SQLException {
		mConn.beginTransaction();
		try {
			long albumId = album.getId();
			SQLValues id = SQLValues.create().add(albumId);

			storeUser(album.getCreator());

			// Updates name, creator, date, last_access and the cached flag but not num_new_photos;
			// addDateTime binds last_access as NULL when it is absent.
			mConn.update("UPDATE album SET name = ?, creator_id = ?, date_updated = ?, last_access = ?, contents_cached = 1 WHERE album_id = ?",
					addDateTime(SQLValues.create()
							.add(album.getName())
							.add(album.getCreator().getMemberId())
							.add(album.getDateUpdated().getTimeStamp()), album.getLastAccess())
							.add(albumId));
			// A new album is inserted with num_new_photos 0 and contents_cached 1.
			if (mConn.changes() == 0) {
				mConn.update("INSERT INTO album (album_id, name, creator_id, date_updated, num_new_photos, last_access, contents_cached) VALUES (?, ?, ?, ?, 0, ?, 1)",
						addDateTime(SQLValues.create()
								.add(albumId)
								.add(album.getName())
								.add(album.getCreator().getMemberId())
								.add(album.getDateUpdated().getTimeStamp()), album.getLastAccess()));
			}

			// Old child rows are removed before reinsertion, so the cache holds exactly the given
			// contents; album_latest_photo is left untouched.
			mConn.update("DELETE FROM photo WHERE album_id = ?", id);
			mConn.update("DELETE FROM photo_glance WHERE album_id = ?", id);
			mConn.update("DELETE FROM album_member WHERE album_id = ?", id);

			int photoNum = 0;
			// glanceNum runs across all photos of the album, not per photo: two photos with two
			// glances each get 0 and 1, then 2 and 3, and reading by num still keeps each photo's
			// order.
			int glanceNum = 0;
			for (AlbumPhoto photo : album.getPhotos()) {
				AlbumServerPhoto serverPhoto = photo.getServerPhoto();
				// Photos without a server photo are not cached.
				if (serverPhoto == null) {
					continue;
				}
				storeUser(serverPhoto.getAuthor());
				mConn.update("INSERT INTO photo (album_id, num, photo_id, url, author_id, date_added, uploading_original) VALUES (?, ?, ?, ?, ?, ?, ?)",
						SQLValues.create()
								.add(albumId)
								.add(photoNum++)
								.add(serverPhoto.getId())
								.add(serverPhoto.getUrl())
								.add(serverPhoto.getAuthor().getMemberId())
								.add(serverPhoto.getDateAdded().getTimeStamp())
								.add(serverPhoto.getUploadingOriginal() ? 1 : 0));

				for (AlbumPhotoGlance glance : serverPhoto.getGlances()) {
					storeUser(glance.getAuthor());
					mConn.update("INSERT INTO photo_glance (album_id, photo_id, num, author_id, emoticon_name) VALUES (?, ?, ?, ?, ?)",
							SQLValues.create()
									.add(albumId)
									.add(serverPhoto.getId())
									.add(glanceNum++)
									.add(glance.getAuthor().getMemberId())
									.add(glance.getEmoticonName()));
				}
			}

			int memberNum = 0;
			for (AlbumMember member : album.getMembers()) {
				storeUser(member.getUser());
				// The invite status is stored as the enum name or NULL, the form getAlbumContents
				// reads back with valueOf.
				mConn.update("INSERT INTO album_member (album_id, num, user_id, invite_status) VALUES (?, ?, ?, ?)",
						SQLValues.create()
								.add(albumId)
								.add(memberNum++)
								.add(member.getUser().getMemberId())
								.add(member.getInviteStatus() != null ? member.getInviteStatus().name() : null));
			}

			mConn.setTransactionSuccesful();
		} finally {
			mConn.endTransaction();
		}
	}

	synchronized void setAlbumLastAccess(long albumId, DateTime lastAccess) throws SQLException {
		// A single statement, so no explicit transaction; an album with no row is left unchanged.
		mConn.update("UPDATE album SET last_access = ? WHERE album_id = ?",
				addDateTime(SQLValues.create(), lastAccess).add(albumId));
	}

	// SQLValues.add binds a null String (nickname, avatar) as NULL
	private void storeUser(AlbumUser user) throws SQLException {
		// INSERT OR REPLACE makes the latest write win, so a user seen again overwrites the old
		// nickname and avatar, even with NULLs.
		mConn.update("INSERT OR REPLACE INTO user (user_id, nickname, avatar_url) VALUES (?, ?, ?)",
				SQLValues.create()
						.add(user.getMemberId())
						.add(user.getMemberNickname())
						.add(user.getMemberAvatarUrl()));
	}

	private static SQLValues addDateTime(SQLValues values, DateTime dateTime) {
		// A null DateTime binds SQL NULL; otherwise its microsecond timestamp is bound.
		if (dateTime == null) {
			return values.addNull();
		}
		return values.add(dateTime.getTimeStamp());
	}

	// Reads user_id, nickname, avatar_url starting at index
	private static AlbumUser readUser(SQLCursor cursor, int index) throws SQLException {
		return new AlbumUser(cursor.getLong(index), getStringOrNull(cursor, index + 1), getStringOrNull(cursor, index + 2));
	}

	private static String getStringOrNull(SQLCursor cursor, int index) throws SQLException {
		// NULL is checked first so such columns always come back as Java null.
		if (cursor.isNull(index)) {
			return null;
		}
		return cursor.getString(index);
	}
}
