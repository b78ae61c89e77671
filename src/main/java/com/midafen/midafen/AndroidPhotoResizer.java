/*
 * Writes scaled JPEG copies of images for the shared library. Both methods read the source's info,
 * pick a target size, decode a scaled bitmap, save it at quality 90 and recycle it. They return
 * false when the source cannot be read or decoded.
 */
package com.midafen.midafen;

import android.graphics.Bitmap;

import com.midafen.shotvibelib.PhotoResizer;

/**
 * PhotoResizer over BitmapUtils. The written JPEGs are turned upright from the EXIF orientation.
 */
public class AndroidPhotoResizer implements PhotoResizer {
    private static final int JPEG_QUALITY = 90;

    @Override
    public boolean saveScaledPhoto(String srcPath, String destPath, int maxWidth, int maxHeight) {
        BitmapUtils.ImageFileInfo info = BitmapUtils.getImageFileInfo(srcPath);
        if (info == null) {
            return false;
        }

        // The target size comes from the source size and the bounds through BitmapUtils.
        BitmapUtils.Size size = BitmapUtils.boxFitWithRotationOnlyShrink(
                BitmapUtils.Size.FromImageFileInfo(info), maxWidth, maxHeight);

        Bitmap bmp = BitmapUtils.loadScaledBitmap(srcPath, info, size);
        if (bmp == null) {
            return false;
        }

        BitmapUtils.saveBitmap(bmp, destPath, JPEG_QUALITY);
        // Frees the native pixels right after saving; bmp must not be used after this.
        bmp.recycle();
        return true;
    }

    @Override
    public boolean saveThumbnail(String srcPath, String destPath, int size) {
        BitmapUtils.ImageFileInfo info = BitmapUtils.getImageFileInfo(srcPath);
        if (info == null) {
            return false;
        }

        // Covers the square, then the centre is cut out
        BitmapUtils.Size coverSize = BitmapUtils.boxFitExpanded(
                BitmapUtils.Size.FromImageFileInfo(info), size, size);

        Bitmap scaled = BitmapUtils.loadScaledBitmap(srcPath, info, coverSize);
        if (scaled == null) {
            return false;
        }

        // The scaled bitmap may come out a pixel short of the square after rounding
        int width = Math.min(size, scaled.getWidth());
        int height = Math.min(size, scaled.getHeight());
        Bitmap thumb = Bitmap.createBitmap(scaled,
                (scaled.getWidth() - width) / 2,
                (scaled.getHeight() - height) / 2,
                width,
                height);

        BitmapUtils.saveBitmap(thumb, destPath, JPEG_QUALITY);
        // createBitmap may return the source itself when the crop covers the whole bitmap, and
        // this check keeps it from being recycled twice.
        if (thumb != scaled) {
            thumb.recycle();
        }
        scaled.recycle();
        return true;
    }
}
