/*
 * Copies images into the device's public Pictures folder for the gallery, and provides a
 * stream-to-file copy that GalleryPhotoUploadRequest also uses. saveImageToAlbum picks a free file
 * name, copies with copyToFile, removes a partial file on failure, and then asks the media scanner
 * to index the new file.
 */
package com.midafen.midafen;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the device's shared media.
 */
public final class MediaHelper {
    private static final String TAG = "MediaHelper";

    private MediaHelper() {
        throw new AssertionError("Instantiating utility class MediaHelper");
    }

    /**
     * Copies srcPath into the public Pictures folder under albumName, and has the media scanner
     * add it to the gallery. Returns false on any failure.
     */
    public static boolean saveImageToAlbum(Context context, String albumName, String srcPath) {
        File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        // The result of mkdirs is not checked; if the folder cannot be made, the copy below throws
        // and the method returns false.
        albumDir.mkdirs();

        // Names never overwrite an existing file: if IMG_1700.jpg exists, IMG_1700_1.jpg is tried,
        // then IMG_1700_2.jpg and so on.
        String baseName = "IMG_" + System.currentTimeMillis();
        File destFile = new File(albumDir, baseName + ".jpg");
        int n = 1;
        while (destFile.exists()) {
            destFile = new File(albumDir, baseName + "_" + n + ".jpg");
            ++n;
        }

        try {
            copyToFile(new FileInputStream(srcPath), destFile);
        } catch (IOException e) {
            Log.e(TAG, "Error saving " + srcPath + " to " + destFile, e);
            // Removes a partial copy so that no broken file is left in the album.
            destFile.delete();
            return false;
        }

        // Without a scan the file would not show in the gallery until the system indexed it by
        // itself; the null callback means nothing is told when the scan ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[] { destFile.getAbsolutePath() },
                new String[] { "image/jpeg" },
                null);

        return true;
    }

    /**
     * Writes the whole stream to dest, byte for byte, and closes the stream.
     */
    static void copyToFile(InputStream in, File dest) throws IOException {
        // Nested finally blocks: in is closed even if opening dest throws, and out is closed even
        // if a read or a write fails.
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
