/*
 * Copies a photo that another app shared by Uri into a file. saveToFile opens the Uri through the
 * ContentResolver and gives the stream to MediaHelper.copyToFile. An IOException becomes a
 * RuntimeException naming the Uri and the target path.
 */
package com.midafen.midafen;

import android.content.Context;
import android.net.Uri;

import com.midafen.shotvibelib.PhotoUploadRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A photo shared by another app as a content:// or file:// Uri. Its bytes are copied unchanged.
 */
public class ContentUriPhotoUploadRequest implements PhotoUploadRequest {
    private final Context mContext;
    private final Uri mUri;

    public ContentUriPhotoUploadRequest(Context appContext, Uri uri) {
        // Kept for the life of the request, so an application context keeps no activity alive.
        mContext = appContext;
        mUri = uri;
    }

    @Override
    public void saveToFile(String filePath) {
        try {
            InputStream in = mContext.getContentResolver().openInputStream(mUri);
            MediaHelper.copyToFile(in, new File(filePath));
        } catch (IOException e) {
            throw new RuntimeException("Error copying " + mUri + " to " + filePath, e);
        }
    }
}
