/*
 * Platform hook that queues a photo or thumbnail download by id and URL with a priority flag, and
 * takes thumbnail files by path.
 */
package com.midafen.shotvibelib;

public interface PhotoDownloadManager {
	void queuePhotoForDownload(String photoId, String photoUrl, boolean thumbnail, boolean highPriority);

	void takePhotoThumbnailFile(String photoThumbnailId, String filePath);
}
