/*
 * Turns a server push message given as a JSON object into one of two immutable kinds. It then
 * dispatches the message to a NotificationHandler: each subclass's handle calls the handler method
 * for its kind with the fields it stored. parseMessage chooses the kind from the "type" string. A
 * missing or mistyped field surfaces as the JSON library's JSONException, and an unknown type
 * raises ParseException. FromJSONException lets callers fold the former into ParseException.
 */
package com.midafen.shotvibelib;

/*
 * A push message from the server. parseMessage picks the kind from the
 * "type" field; handle() passes it to the matching handler method.
 */
public abstract class NotificationMessage {
	public interface NotificationHandler {
		void handleAlbumListSync();

		void handlePhotosAdded(long albumId, String albumName, String authorNickname, int numPhotos);
	}

	public static class ParseException extends Exception {
		private ParseException(String message) {
			super(message);
		}

		private ParseException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Keeps the JSON error's text in the message and the error itself as the cause.
		 */
		public static ParseException FromJSONException(JSONException e) {
			return new ParseException("Invalid notification JSON: " + e.getMessage(), e);
		}
	}

	public static NotificationMessage parseMessage(JSONObject obj) throws ParseException, JSONException {
		String type = obj.getString("type");
		if (type.equals("album_list_sync")) {
			return new AlbumListSync();
		} else if (type.equals("photos_added")) {
			// All four keys are read before construction, so a missing key throws JSONException
			// and no message is built; the JSON key "author" becomes the nickname.
			return new PhotosAdded(
					obj.getLong("album_id"),
					obj.getString("album_name"),
					obj.getString("author"),
					obj.getInt("num_photos"));
		} else {
			throw new ParseException("Unknown notification type: " + type);
		}
	}

	public abstract void handle(NotificationHandler handler);

	/*
	 * The user's album list changed
	 */
	private static class AlbumListSync extends NotificationMessage {
		@Override
		public void handle(NotificationHandler handler) {
			handler.handleAlbumListSync();
		}
	}

	/*
	 * Someone added photos to an album
	 */
	private static class PhotosAdded extends NotificationMessage {
		private final long mAlbumId;
		private final String mAlbumName;
		private final String mAuthorNickname;
		private final int mNumPhotos;

		PhotosAdded(long albumId, String albumName, String authorNickname, int numPhotos) {
			mAlbumId = albumId;
			mAlbumName = albumName;
			mAuthorNickname = authorNickname;
			mNumPhotos = numPhotos;
		}

		@Override
		public void handle(NotificationHandler handler) {
			handler.handlePhotosAdded(mAlbumId, mAlbumName, mAuthorNickname, mNumPhotos);
		}
	}
}
