/*
 * A pending photo upload whose only operation is saving itself to disk.
 */
package com.midafen.shotvibelib;

public interface PhotoUploadRequest {
	/*
	 * Saves the PhotoUploadRequest to a file on disk
	 */
	public void saveToFile(String filePath);
}
