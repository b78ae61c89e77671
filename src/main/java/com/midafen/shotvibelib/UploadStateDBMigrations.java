/*
 * Data migrations for the upload-state database, one static method per version step, each running
 * its statements on a given SQLConnection.
 */
package com.midafen.shotvibelib;

public final class UploadStateDBMigrations {
	private UploadStateDBMigrations() {
		// No instances
	}

	static void upgradeFromVersion_1_to_2(SQLConnection conn) throws SQLException {
		Log.d("UploadState", "Migrating DB from version 1 to 2");

		// Shift the stored strategy and state values by one
		conn.update("UPDATE uploading_photo SET upload_strategy = upload_strategy + 1");
		// Example: strategy 0 becomes 1, state 1 stays 1, and states 2 and 3 become 3 and 4, so
		// afterwards no row has state 2.
		conn.update("UPDATE uploading_photo SET upload_state = upload_state + 1 WHERE upload_state >= 2");
	}

	static void upgradeFromVersion_2_to_3(SQLConnection conn) throws SQLException {
		// Clears all existing uploading photos
		conn.update("DELETE FROM uploading_photo");
	}
}
