/*
 * Reads the device gallery from the external MediaStore images. getGalleryAlbums groups every
 * image by BUCKET_ID into Bucket values and takes each bucket's newest image as its thumbnail.
 * getGalleryAlbum lists one bucket's images as Image values with their paths and dates in
 * milliseconds. Both sort by DATE_ADDED then _ID descending, and both return an empty list when
 * the query gives no cursor.
 */
package com.midafen.midafen;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the device gallery (MediaStore images).
 */
public final class ContentProviderManager {
    private ContentProviderManager() {
        throw new AssertionError("Instantiating utility class ContentProviderManager");
    }

    /**
     * A gallery folder. Its thumbnail is its newest image.
     */
    static class Bucket {
        private final long mBucketId;
        private final String mBucketName;
        /**
         * MediaStore _ID of the bucket's newest image.
         */
        private final long mThumbnailId;

        Bucket(long bucketId, String bucketName, long thumbnailId) {
            mBucketId = bucketId;
            mBucketName = bucketName;
            mThumbnailId = thumbnailId;
        }

        public long getBucketId() {
            return mBucketId;
        }

        public String getBucketName() {
            return mBucketName;
        }

        public long getThumbnailId() {
            return mThumbnailId;
        }
    }

    static class Image {
        private final long mImageId;
        private final String mPath;
        /**
         * Milliseconds; the query stores DATE_ADDED seconds times 1000.
         */
        private final long mDateAddedMillis;

        /**
         * dateAddedMillis is -1 when the image has no date.
         */
        Image(long imageId, String path, long dateAddedMillis) {
            mImageId = imageId;
            mPath = path;
            mDateAddedMillis = dateAddedMillis;
        }

        public long getImageId() {
            return mImageId;
        }

        public String getPath() {
            return mPath;
        }

        public long getDateAddedMillis() {
            return mDateAddedMillis;
        }
    }

    /**
     * One Bucket per gallery folder, the folder with the newest image first.
     */
    static ArrayList<Bucket> getGalleryAlbums(Context context) {
        ArrayList<Bucket> result = new ArrayList<Bucket>();

        // No selection, so every external image is read, but only three columns.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media._ID },
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");

        if (cursor == null) {
            return result;
        }

        // Rows come newest first, so the first row of a bucket holds its thumbnail
        LinkedHashMap<Long, Bucket> buckets = new LinkedHashMap<Long, Bucket>();
        try {
            while (cursor.moveToNext()) {
                long bucketId = cursor.getLong(0);
                // Only the first row of each bucket creates it. Rows b1 at 300, b2 at 200 and b1
                // at 100 give b1 with the 300 image as thumbnail, then b2. LinkedHashMap keeps
                // that first-seen order.
                if (!buckets.containsKey(bucketId)) {
                    buckets.put(bucketId, new Bucket(bucketId, cursor.getString(1), cursor.getLong(2)));
                }
            }
        } finally {
            cursor.close();
        }

        result.addAll(buckets.values());
        return result;
    }

    /**
     * The images of a gallery folder, newest first.
     */
    static ArrayList<Image> getGalleryAlbum(Context context, long bucketId) {
        ArrayList<Image> result = new ArrayList<Image>();

        // Same newest-first order as getGalleryAlbums, so the first Image matches that bucket's
        // thumbnail.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED },
                MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[] { Long.toString(bucketId) },
                MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");

        if (cursor == null) {
            return result;
        }

        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows without a file path are skipped, so the list can be shorter than the
                // bucket's image count.
                if (path == null) {
                    continue;
                }
                // DATE_ADDED is in seconds
                result.add(new Image(cursor.getLong(0), path, cursor.getLong(2) * 1000));
            }
        } finally {
            cursor.close();
        }

        return result;
    }
}
