package com.midafen.midafen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers only.
 */
public final class BitmapUtils {
    public static class ImageFileInfo {
        public final int width;
        public final int height;
        public final int orientation;

        /**
         * This class's own numbering, not EXIF values. getImageFileInfo maps EXIF tags onto these.
         */
        public static final int ORIENTATION_NORMAL    = 0;
        public static final int ORIENTATION_ROTATE_180 = 1;
        public static final int ORIENTATION_ROTATE_90  = 2;
        public static final int ORIENTATION_ROTATE_270 = 3;

        public ImageFileInfo(int width, int height, int orientation) {
            // Only the four constants above, 0 to 3, are accepted.
            if ((orientation < 0) || (orientation > 3)) {
                throw new IllegalArgumentException("Invalid orientation value: " + orientation);
            }

            this.width = width;
            this.height = height;
            this.orientation = orientation;
        }
    }

    /**
     * quality is the JPEG quality passed to Bitmap.compress (0 to 100). An open failure is only
     * printed, and the caller gets no error.
     */
    public static void saveBitmap(Bitmap bmp, String filePath, int quality) {
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(filePath);

            bmp.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static ImageFileInfo getImageFileInfo(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads bounds only. No pixels are allocated, decodeFile returns null, and outWidth and
        // outHeight are filled in.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        // The decoder leaves the bounds at -1 when it cannot read the file.
        if (options.outWidth < 0 || options.outHeight < 0) {
            // Failed to find the image file bounds
            return null;
        }

        ExifInterface ei;

        try {
            ei = new ExifInterface(filePath);
        } catch (IOException e) {
            return new ImageFileInfo(options.outWidth, options.outHeight, ImageFileInfo.ORIENTATION_NORMAL);
        }

        int orientation;

        try {
            // getAttribute returns null when the tag is absent, and parseInt(null) throws
            // NumberFormatException, so a missing tag means normal orientation.
            orientation = Integer.parseInt(ei.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (NumberFormatException e) {
            return new ImageFileInfo(options.outWidth, options.outHeight, ImageFileInfo.ORIENTATION_NORMAL);
        }

        // Mirrored or transposed EXIF orientations fall through to normal.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return new ImageFileInfo(options.outWidth, options.outHeight, ImageFileInfo.ORIENTATION_ROTATE_90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return new ImageFileInfo(options.outWidth, options.outHeight, ImageFileInfo.ORIENTATION_ROTATE_180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return new ImageFileInfo(options.outWidth, options.outHeight, ImageFileInfo.ORIENTATION_ROTATE_270);
        } else {
            return new ImageFileInfo(options.outWidth, options.outHeight, ImageFileInfo.ORIENTATION_NORMAL);
        }
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Gives the size as displayed. 90 and 270 swap the dimensions: 4000x3000 with ROTATE_90
         * gives 3000x4000.
         */
        public static Size FromImageFileInfo(ImageFileInfo info) {
            if (info.orientation == ImageFileInfo.ORIENTATION_NORMAL
                || info.orientation == ImageFileInfo.ORIENTATION_ROTATE_180) {
                return new Size(info.width, info.height);
            } else {
                return new Size(info.height, info.width);
            }
        }
    }

    /**
     * Example: 4000x3000 requested at 1000x1000 gives ratios 3 and 4, so the result is 3.
     * BitmapFactory rounds a sample size down to a power of two, so this decodes at 1/2.
     */
    private static int calculateInSampleSize(Size imageFileSize, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = imageFileSize.height;
        final int width = imageFileSize.width;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Loads a set of Bitmaps from a file on disk, each scaled to one of the given reqSizes
     * and rotated according to the image orientation
     * @param filePath The file path of the image to load
     * @param imageInfo The dimensions and orientation of the image
     * @param reqSizes An array of image dimensions to load into bitmaps
     * @return An array of the loaded bitmaps, one for each of the given reqSizes, or null if the
     *         file could not be decoded
     */
    public static Bitmap[] loadMultiScaledBitmap(String filePath, ImageFileInfo imageInfo, Size[] reqSizes) {
        if (filePath == null) {
            throw new IllegalArgumentException("filePath cannot be null");
        }

        if (imageInfo == null) {
            throw new IllegalArgumentException("imageInfo cannot be null");
        }

        if ((reqSizes == null) || (reqSizes.length == 0)) {
            throw new IllegalArgumentException("Invalid reqSizes value: " + reqSizes);
        }

        // Width and height maximums may come from different entries. One decode then serves every
        // requested size.
        int maxWidth = 0;
        int maxHeight = 0;
        for (Size s : reqSizes) {
            if (s.width > maxWidth) {
                maxWidth = s.width;
            }

            if (s.height > maxHeight) {
                maxHeight = s.height;
            }
        }

        // In displayed orientation, matching how reqSizes are expressed.
        final Size size = Size.FromImageFileInfo(imageInfo);

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = calculateInSampleSize(size, maxWidth, maxHeight);

        Bitmap orig = BitmapFactory.decodeFile(filePath, options);

        if (orig == null) {
            return null;
        }

        Log.i("BITMAP", "orig: " + orig.getWidth() + "x" + orig.getHeight() + " " + imageInfo.orientation);

        // Decoded dimensions in displayed orientation, so the scale factors compare like with
        // like.
        final int width;
        final int height;
        if ((imageInfo.orientation == ImageFileInfo.ORIENTATION_NORMAL)
            || (imageInfo.orientation == ImageFileInfo.ORIENTATION_ROTATE_180)) {
            width = orig.getWidth();
            height = orig.getHeight();
        } else {
            width = orig.getHeight();
            height = orig.getWidth();
        }

        boolean keepOriginal = false;
        Bitmap[] results = new Bitmap[reqSizes.length];

        for (int i = 0; i < reqSizes.length; ++i) {
            // No copy is made only when no rotation is needed and the decoded size already equals
            // the request. In that case orig itself is returned.
            if ((imageInfo.orientation != ImageFileInfo.ORIENTATION_NORMAL) || (orig.getWidth() != reqSizes[i].width
                    || (orig.getHeight() != reqSizes[i].height))) {
                Matrix m = new Matrix();

                // Example: decoded 2000x1500 with ROTATE_90 gives width 1500 and height 2000. A
                // request of 750x1000 gives sx = sy = 0.5.
                final float sx = (float)reqSizes[i].width / (float)width;
                final float sy = (float)reqSizes[i].height / (float)height;

                if (imageInfo.orientation == ImageFileInfo.ORIENTATION_ROTATE_90) {
                    m.postRotate(90);
                } else if (imageInfo.orientation == ImageFileInfo.ORIENTATION_ROTATE_180) {
                    m.postRotate(180);
                } else if (imageInfo.orientation == ImageFileInfo.ORIENTATION_ROTATE_270) {
                    m.postRotate(270);
                }

                // Scaled after the rotation, so sx and sy apply to the displayed width and height
                m.postScale(sx, sy);

                // filter=true smooths the scaled result. With a rotation, the output size comes
                // from the rotated bounds.
                results[i] = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), m, true);

                Log.i("BITMAP", "reqSize: " + reqSizes[i].width + "x" + reqSizes[i].height);
                Log.i("BITMAP", "result: " + results[i].getWidth() + "x" + results[i].getHeight());
            } else {
                keepOriginal = true;
                results[i] = orig;
            }
        }

        // orig may be recycled only when no result slot holds it.
        if (!keepOriginal) {
            orig.recycle();
        }

        return results;
    }

    /**
     * Loads a single scaled Bitmap from a file on disk.
     * @param filePath The file path of the image to load
     * @param imageInfo The dimensions and orientation of the image
     * @param reqSize The size to load the bitmap at
     * @return The loaded bitmap, or null if the file could not be decoded
     */
    public static Bitmap loadScaledBitmap(String filePath, ImageFileInfo imageInfo, Size reqSize) {
        // null only when the file could not be decoded.
        Bitmap[] singleResult = loadMultiScaledBitmap(filePath, imageInfo, new Size[]{reqSize});

        if (singleResult != null) {
            return singleResult[0];
        } else {
            return null;
        }
    }

    /**
     * Covers the target box, so one side equals the target and the other is at least as large.
     * Example: 4000x3000 into 1000x1000 gives 1333x1000.
     */
    public static Size boxFitExpanded(Size source, int targetWidth, int targetHeight) {
        int newWidth;
        int newHeight;

        // Cross-multiplying in long compares aspect ratios without dividing and without int
        // overflow.
        if (((long)source.width * (long)targetHeight) > ((long)targetWidth * (long)source.height)) {
            // targetHeight determines the newSize
            newHeight = targetHeight;
            newWidth = (source.width * newHeight) / source.height;
        } else {
            // targetWidth determines the newSize
            newWidth = targetWidth;
            newHeight = (source.height * newWidth) / source.width;
        }

        return new Size(newWidth, newHeight);
    }

    /**
     * Fits inside the target box, so one side equals the target and the other is no larger.
     * Example: 4000x3000 into 1000x1000 gives 1000x750.
     */
    public static Size boxFit(Size source, int targetWidth, int targetHeight) {
        int newWidth;
        int newHeight;

        if (((long)source.width * (long)targetHeight) > ((long)targetWidth * (long)source.height)) {
            // targetWidth limits the newSize
            newWidth = targetWidth;
            newHeight = (source.height * newWidth) / source.width;
        } else {
            // targetHeight limits the newSize
            newHeight = targetHeight;
            newWidth = (source.width * newHeight) / source.height;
        }

        return new Size(newWidth, newHeight);
    }

    /**
     * Tries the source both ways round and keeps the larger fit, in source orientation. Example:
     * 4000x3000 into 1000x2000 gives 1000x750 or, turned, 1333x1000, so 1333x1000 is returned.
     */
    private static Size boxFitWithRotation(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        Size landscape = boxFit(new Size(sourceWidth, sourceHeight), targetWidth, targetHeight);
        Size portrait = boxFit(new Size(sourceHeight, sourceWidth), targetWidth, targetHeight);

        if ((landscape.width > portrait.height) || (landscape.height > portrait.width)) {
            return landscape;
        } else {
            return new Size(portrait.height, portrait.width);
        }
    }

    /**
     * Never enlarges. If either side would grow, the source size is returned unchanged.
     */
    public static Size boxFitWithRotationOnlyShrink(Size source, int targetWidth, int targetHeight) {
        Size newSize = boxFitWithRotation(source.width, source.height, targetWidth, targetHeight);

        if ((newSize.width > source.width) || (newSize.height > source.height)) {
            // newSize is expanding the image, so we just keep the source
            return new Size(source.width, source.height);
        } else {
            return newSize;
        }
    }

    private BitmapUtils() {
        // Throwing here stops instantiation even through reflection.
        throw new IllegalArgumentException("BitmapUtils class should not be instantiated");
    }
}
