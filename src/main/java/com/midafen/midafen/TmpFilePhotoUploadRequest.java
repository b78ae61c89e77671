/*
 * Hands over a photo that sits in a temporary file by moving it to the requested path. The move is
 * a rename when possible, and otherwise a copy followed by deleting the source.
 */
package com.midafen.midafen;

import com.midafen.shotvibelib.PhotoUploadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A photo in a temporary file of the app's own (e.g. taken by the camera). The file is moved, so
 * it is gone afterwards.
 */
public class TmpFilePhotoUploadRequest implements PhotoUploadRequest {
    private final String mImagePath;

    public TmpFilePhotoUploadRequest(String imagePath) {
        mImagePath = imagePath;
    }

    @Override
    public void saveToFile(String filePath) {
        File src = new File(mImagePath);
        File dest = new File(filePath);

        // On the same file system a rename is an instant move and leaves no copy behind.
        if (src.renameTo(dest)) {
            return;
        }

        // Renaming fails across file systems, so copy and delete instead
        try {
            // A failed copy throws unchecked because saveToFile declares no exception, and the
            // source file is then left in place.
            MediaHelper.copyToFile(new FileInputStream(src), dest);
        } catch (IOException e) {
            throw new RuntimeException("Error moving " + mImagePath + " to " + filePath, e);
        }
        // The source is deleted only after the copy succeeded.
        src.delete();
    }
}
