package com.midafen.shotvibelib;

public interface PhotoDownloadManager {
	void queuePhotoForDownload(String photoId, String photoThumbnailId, boolean highPriority, boolean canUseMobileNetwork);

	void takePhotoThumbnailFile(String photoThumbnailId, String filePath);
}
