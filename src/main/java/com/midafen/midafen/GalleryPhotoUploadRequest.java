/*
 * An upload request for an image already on the device: saveToFile copies the file at mImagePath
 * byte for byte to the requested path through MediaHelper.copyToFile, which also closes the source
 * stream.
 */
package com.midafen.midafen;

import com.midafen.shotvibelib.PhotoUploadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A photo from the user's gallery. It is copied unchanged; the original stays where it is.
 */
public class GalleryPhotoUploadRequest implements PhotoUploadRequest {
    private final String mImagePath;

    public GalleryPhotoUploadRequest(String imagePath) {
        mImagePath = imagePath;
    }

    @Override
    public void saveToFile(String filePath) {
        try {
            MediaHelper.copyToFile(new FileInputStream(mImagePath), new File(filePath));
        } catch (IOException e) {
            // Covers both a missing source file, which makes FileInputStream throw, and a failed
            // copy; the exception carries both paths because saveToFile declares no checked
            // exception.
            throw new RuntimeException("Error copying " + mImagePath + " to " + filePath, e);
        }
    }
}
