package com.midafen.shotvibelib;

/*
 * Image work the upload manager needs from the platform. Both methods run on
 * a worker thread, read srcPath (a JPEG, possibly with an EXIF orientation)
 * and write a JPEG that is turned upright.
 */
public interface PhotoResizer {
	/*
	 * Writes srcPath scaled down to fit inside maxWidth x maxHeight, or turned
	 * inside maxHeight x maxWidth if that is larger; never enlarged.
	 * Returns false if srcPath cannot be decoded.
	 */
	boolean saveScaledPhoto(String srcPath, String destPath, int maxWidth, int maxHeight);

	/*
	 * Writes a size x size thumbnail: scaled to cover the square, then
	 * cropped to its centre. Returns false if srcPath cannot be decoded.
	 */
	boolean saveThumbnail(String srcPath, String destPath, int size);
}
