/*
 * Adapts a list of images to a sticky-header grid. The constructor groups dated images by how many
 * whole days ago they were added and counts items per title. It keeps one selected flag per image
 * and one per header in parallel lists. getView binds each cell from the flag list, loads its
 * picture on a background thread into a shared LRU cache, and stamps the holder so stale loads are
 * dropped. Checking an item or a header writes the flags, then header states are recomputed and
 * the grid is redrawn. Section ranges come from summing earlier header counts, so item positions
 * are read as laid out section by section in header order.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Grid adapter that groups images under "days ago" headers and keeps one checked flag per image
 * (checkBoxes) and per header (checkHeaders). TYPE_GALLERY_IMAGES starts all unchecked and shows
 * MediaStore micro thumbnails. TYPE_CAMERA_IMAGES starts all checked and decodes the files,
 * rotated by their EXIF orientation.
 */
public class GalleryImagesGridViewAdapter extends ArrayAdapter<ContentProviderManager.Image> implements StickyGridHeadersBaseAdapter{

    /**
     * Parallel to numItemsInHeader and checkHeaders: index k in all three describes the same
     * header, in the order titles were first seen.
     */
    private final ArrayList<String> headerTitles = new ArrayList<String>();
    private final ArrayList<Integer> numItemsInHeader = new ArrayList<Integer>();
    private final LayoutInflater mLayoutInflator;
    /**
     * One flag per adapter position, read by getView and written by item and header listeners;
     * getCheckBoxes hands out this same list.
     */
    private final ArrayList<Boolean> checkBoxes;
    /**
     * A header flag is true only while every item in its section is checked, as recomputed by
     * reloadSections.
     */
    private final ArrayList<Boolean> checkHeaders;
    /**
     * Built once in the constructor and reused by every preview, so its image view keeps the last
     * bitmap until it is replaced.
     */
    private final Dialog previewDialog;
    private final int type;
    /**
     * Path of the most recent preview, null until showPreviewDialog runs.
     */
    private String lastPathShowedInDialog;
    /**
     * Measured in kilobytes, both for the capacity and for each entry through sizeOf.
     */
    private LruCache<String, Bitmap> cache;

    public GalleryImagesGridViewAdapter(Context context, ArrayList<ContentProviderManager.Image> imagesArray, int type) {
        super(context, 0, imagesArray);
        mLayoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkBoxes = new ArrayList<Boolean>();
        checkHeaders = new ArrayList<Boolean>();

        if (type == GalleryImagesActivity.TYPE_GALLERY_IMAGES){
            for (int i = 0, n = imagesArray.size(); i < n; i++) {
                checkBoxes.add(false);
            }
        } else if (type == GalleryImagesActivity.TYPE_CAMERA_IMAGES){
            for (int i = 0, n = imagesArray.size(); i < n; i++) {
                checkBoxes.add(true);
            }
        }
        previewDialog = new Dialog(context);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.setContentView(R.layout.gallery_preview_dialog);
        this.type = type;
        for (ContentProviderManager.Image image : imagesArray){
            // Images whose date is -1 get no header and are left out of every section count.
            if (image.getDateAddedMillis() != -1){
                increaseNumberOfItemsInSection(getDifferenceInDaysString(image.getDateAddedMillis()));
            }
        }

        // Example: a 64 MB heap gives 65536 KB, so the cache holds up to 4096 KB of bitmaps.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 16;
        cache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Kilobytes per bitmap, to match the capacity unit: 384 row bytes times 96 rows
                // counts as 36.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

        };
    }

    /**
     * Adds one to the count of an existing title, or appends a new title with count 1 and an
     * unchecked header flag, keeping the three header lists the same length.
     */
    private void increaseNumberOfItemsInSection(String headerTitle) {
        if (headerTitles.contains(headerTitle)) {
            int index = headerTitles.indexOf(headerTitle);
            int numItems = numItemsInHeader.get(index);
            numItems++;
            numItemsInHeader.set(index, numItems);
        } else {
            headerTitles.add(headerTitle);
            numItemsInHeader.add(1);
            checkHeaders.add(false);
        }
    }

    /**
     * Binds one grid cell: reuses or inflates the view and its holder, builds the EXIF rotation
     * for camera images, attaches the checkbox listeners, and shows the cached bitmap or starts a
     * loader thread.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ContentProviderManager.Image item = getItem(position);

        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.gallery_images_grid_item, parent, false);
            final ViewHolder holder = new ViewHolder(
                    (ImageView) convertView.findViewById(R.id.imageThumbnail),
                    (CheckBox) convertView.findViewById(R.id.checkBoxImage));
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // Stays identity for gallery images; the same matrix is passed to the loader and to the
        // long-press preview.
        final Matrix matrix = new Matrix();

        if (type == GalleryImagesActivity.TYPE_CAMERA_IMAGES){
            try {
                ExifInterface exif = new ExifInterface(item.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
            } catch (IOException e) {
                // An unreadable EXIF leaves the matrix unrotated, and the cell still loads.
                e.printStackTrace();
            }
        }

        // Removed first so that setChecked on a recycled view does not fire the listener of the
        // position it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkBoxes.get(position));

        // Forwards each touch to the parent cell as well, so the cell reacts while the checkbox
        // still handles its own check.
        holder.checkBox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((View) v.getParent()).onTouchEvent(event);
                return v.onTouchEvent(event);
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    buttonView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                }
                // The flag is written before the activity count and header states are recomputed,
                // since both read checkBoxes.
                checkBoxes.set(position, isChecked);
                ((GalleryImagesActivity)buttonView.getContext()).refreshSelectedNumber();
                reloadSections();
                // Redraws headers whose all-checked state may have flipped.
                notifyDataSetChanged();
            }
        });

        holder.checkBox.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showPreviewDialog(getItem(position).getPath(), matrix);
                return true;
            }
        });

        // The timestamp marks which bind owns this holder; a loader started for an earlier bind of
        // the same view sees a different value and does not set its bitmap.
        final long threadStartTime = System.currentTimeMillis();
        holder.threadStartTime = threadStartTime;

        final Bitmap cacheBitmap = getBitmapFromMemCache(item.getPath());
        if (cacheBitmap != null){
            holder.imageView.setImageBitmap(cacheBitmap);
        } else {
            // Clears the recycled image so the cell shows nothing until its own bitmap arrives.
            holder.imageView.setImageDrawable(null);
            holder.loadingThread = new Thread(new LoadingRunnable(holder, item, matrix, threadStartTime));
            holder.loadingThread.start();
        }
        return convertView;
    }

    /**
     * Walks positions from last to first, so paths come out in reverse order: checked positions 0
     * and 2 give the path of 2, then the path of 0.
     */
    public String[] getSelectedImagePaths() {
        ArrayList<String> imagePaths = new ArrayList<String>();
        for (int i = checkBoxes.size() - 1; i >= 0; i--) {
            if (checkBoxes.get(i)) {
                imagePaths.add(getItem(i).getPath());
            }
        }
        return imagePaths.toArray(new String[imagePaths.size()]);
    }

    /**
     * Returns the live list, so changes the caller makes show in the grid after the next redraw.
     */
    public ArrayList<Boolean> getCheckBoxes(){
        return checkBoxes;
    }

    /**
     * Copies flags by index onto the existing list. The array must not be longer than the item
     * count, and a shorter one leaves later flags unchanged. Header flags are not recomputed here.
     */
    public void setCheckBoxes(boolean[] checkBoxes){
        for (int i = 0, n = checkBoxes.length; i < n; i++) {
            this.checkBoxes.set(i, checkBoxes[i]);
        }
    }

    /**
     * Decodes the image at a sample size chosen against the screen and shows it in the shared
     * dialog, rotated by matrix for camera images; tapping the image dismisses the dialog.
     */
    public void showPreviewDialog(final String path, Matrix matrix) {

        final ImageView previewImageView = (ImageView) previewDialog.findViewById(R.id.galleryPreviewImageView);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // To get image dimension only
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bitmapOptions);

        int imageHeight = bitmapOptions.outHeight;
        int imageWidth = bitmapOptions.outWidth;

        Log.i("width, height", imageWidth + " " + imageHeight);

        // Stays 1 when the image fits the display in both dimensions.
        int inSampleSize = 1;

        bitmapOptions.inJustDecodeBounds = false;

        // Requires the adapter's context to be an Activity.
        int displayHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
        int displayWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();

        // Takes the smaller rounded ratio. imageHeight 3000 / displayHeight 1280 rounds to 2, and
        // imageWidth 4000 / displayWidth 720 rounds to 6, so inSampleSize is 2.
        if (imageHeight > displayHeight || imageWidth > displayWidth) {

            final int heightRatio = Math.round((float) imageHeight / (float) displayHeight);
            final int widthRatio = Math.round((float) imageWidth / (float) displayWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }

        }
        bitmapOptions.inSampleSize = inSampleSize;

        if (type == GalleryImagesActivity.TYPE_GALLERY_IMAGES){
            previewImageView.setImageBitmap(BitmapFactory.decodeFile(path, bitmapOptions));
        } else if (type == GalleryImagesActivity.TYPE_CAMERA_IMAGES){
            // After the full decode outWidth/outHeight hold the sampled size, so the whole bitmap
            // is rotated.
            // A file that does not decode shows no image.
            Bitmap decoded = BitmapFactory.decodeFile(path, bitmapOptions);
            previewImageView.setImageBitmap(decoded == null ? null : Bitmap.createBitmap(decoded, 0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight, matrix, false));
        }

        previewImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                previewDialog.dismiss();
            }
        });
        // Recorded on each call and read back by getLastPathShowedInDialog.
        lastPathShowedInDialog = path;
        previewDialog.show();
    }

    public boolean isShowingPreviewDialog(){
        return previewDialog.isShowing();
    }

    public String getLastPathShowedInDialog(){
        return lastPathShowedInDialog;
    }

    public int getType(){
        return type;
    }

    /**
     * Sets every item flag, then lets reloadSections derive the header flags before redrawing.
     */
    public void selectAll() {
        for (int i = 0; i < checkBoxes.size(); i++){
            checkBoxes.set(i, true);
        }
        reloadSections();
        notifyDataSetChanged();
    }

    public void unselectAll() {
        for (int i = 0; i < checkBoxes.size(); i++){
            checkBoxes.set(i, false);
        }
        reloadSections();
        notifyDataSetChanged();
    }

    /**
     * True for an empty adapter, since no flag is false.
     */
    public boolean areAllSelected(){
        for (int i = 0; i < checkBoxes.size(); i++){
            if (!checkBoxes.get(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Loads one cell's bitmap off the main thread and stores it in the cache by path. It posts the
     * bitmap to the holder's image view only if the holder still belongs to the bind that started
     * it.
     */
    private final class LoadingRunnable implements Runnable {
        private ViewHolder holder;
        private ContentProviderManager.Image item;
        private Bitmap btm;
        private Matrix matrix;
        private long threadStartTime;

        LoadingRunnable(ViewHolder holder, ContentProviderManager.Image item, Matrix matrix, long threadStartTime) {
            this.holder = holder;
            this.item = item;
            this.matrix = matrix;
            this.threadStartTime = threadStartTime;
        }

        public void run() {
            if (type == GalleryImagesActivity.TYPE_GALLERY_IMAGES){
                // Thumbnail loading runs at the lowest thread priority.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                // Looks up the MediaStore micro thumbnail by image id; the result is cached under
                // the file path, which is the key getView checks.
                btm = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), item.getImageId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                addBitmapToMemoryCache(item.getPath(), btm);
            } else if (type == GalleryImagesActivity.TYPE_CAMERA_IMAGES) {
                btm = getBitmapFromMemCache(item.getPath());

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Decodes at one sixteenth of each side: a 4000 by 3000 photo comes out near 250
                // by 187.
                bitmapOptions.inSampleSize = 16;
                bitmapOptions.inJustDecodeBounds = true;

                btm = BitmapFactory.decodeFile(item.getPath(), bitmapOptions);

                bitmapOptions.inJustDecodeBounds = false;

                // A file that does not decode gives no bitmap.
                btm = BitmapFactory.decodeFile(item.getPath(), bitmapOptions);
                if (btm != null) {
                    // Rotates the whole sampled bitmap by the EXIF matrix; the out sizes now hold
                    // the sampled dimensions.
                    btm = Bitmap.createBitmap(btm, 0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight, matrix, false);
                }
                // Cached even when the holder has moved on, so the next bind of this path finds
                // it.
                addBitmapToMemoryCache(item.getPath(), btm);
            }
            // holder.threadStartTime is rewritten by getView on the main thread whenever the view
            // is rebound.
            if (threadStartTime == holder.threadStartTime) {
                // only if it's the same thread that is loading the same convertView
                holder.imageView.post(new Runnable() {
                    public void run() {
                        // Checked again here, on the thread that binds the view: it may have been
                        // rebound since the check above.
                        if (threadStartTime != holder.threadStartTime) {
                            return;
                        }
                        holder.imageView.invalidate();
                        holder.imageView.setImageBitmap(btm);
                        holder.imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                    }
                });

            }
        }
    }

    /**
     * Kept on each grid cell view through setTag; threadStartTime identifies the latest bind.
     */
    private static final class ViewHolder {
        private Thread loadingThread;
        private long threadStartTime;

        private final ImageView imageView;
        private final CheckBox checkBox;

        public ViewHolder(ImageView image, CheckBox checkBox) {
            imageView = image;
            this.checkBox = checkBox;
        }
    }

    /**
     * Kept on each header view through setTag in getHeaderView.
     */
    private static final class ViewHolderHeader {
        private TextView header;
        private CheckBox headerCheckBox;
    }

    /**
     * Item count of the header at this index, from the counts built in the constructor.
     */
    @Override
    public int getCountForHeader(int header) {

        return numItemsInHeader.get(header);
    }

    @Override
    public int getNumHeaders() {
        return headerTitles.size();
    }

    /**
     * Binds one header: sets its title and checkbox from checkHeaders, then wires the checkbox to
     * check or clear every item of its section.
     */
    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.gallery_images_gridview_header, null);
            ViewHolderHeader holderHeader = new ViewHolderHeader();
            holderHeader.header = (TextView)convertView.findViewById(R.id.headerTextView);
            holderHeader.headerCheckBox = (CheckBox)convertView.findViewById(R.id.headerCheckBox);
            convertView.setTag(holderHeader);
        }

        final ViewHolderHeader holderHeader = (ViewHolderHeader)convertView.getTag();
        holderHeader.header.setText(headerTitles.get(position));
        // Cleared before setChecked, so a redraw after reloadSections clears a header does not run
        // the listener and uncheck its whole section.
        holderHeader.headerCheckBox.setOnCheckedChangeListener(null);
        holderHeader.headerCheckBox.setChecked(checkHeaders.get(position));

        holderHeader.headerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    checkHeaders.set(position, true);
                    // Section start is the sum of earlier counts: counts 3, 2, 4 and position 2
                    // give start 5 and items 5 to 8.
                    int sectionStart = 0;
                    for (int i = 0; i < position; i++){
                        sectionStart += numItemsInHeader.get(i);
                    }
                    for (int i = sectionStart, n = sectionStart + numItemsInHeader.get(position); i < n; i++){
                        checkBoxes.set(i, true);
                    }
                } else {
                    checkHeaders.set(position, false);
                    int sectionStart = 0;
                    for (int i = 0; i < position; i++){
                        sectionStart += numItemsInHeader.get(i);
                    }
                    for (int i = sectionStart, n = sectionStart + numItemsInHeader.get(position); i < n; i++){
                        checkBoxes.set(i, false);
                    }
                }
                notifyDataSetChanged();
                ((GalleryImagesActivity)getContext()).refreshSelectedNumber();
            }
        });

        return convertView;
    }

    /**
     * For each header, scans its section. The flag is set false at the first unchecked item, or
     * true on reaching the last item. Counts start at 1, so every counted section has an item to
     * scan.
     */
    public void reloadSections() {
        for (int j = 0, nj = checkHeaders.size(); j < nj; j++){
            int sectionStart = 0;
            for (int i = 0; i < j; i++){
                sectionStart += numItemsInHeader.get(i);
            }
            for (int i = sectionStart, n = sectionStart + numItemsInHeader.get(j); i < n; i++){
                if (!checkBoxes.get(i)){
                    checkHeaders.set(j, false);
                    break;
                } else {
                    if (i == (n-1)){
                        checkHeaders.set(j, true);
                    }
                }
            }
        }
    }

    /**
     * 86,400,000 fits in an int, so the int product does not overflow before widening.
     */
    private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Counts whole 24-hour periods since dateMillis, not calendar days: 9 hours ago reads today
     * even across midnight, 30 hours gives 1 day ago, 50 hours gives 2 days ago. A future date
     * yields zero or less and also reads today.
     */
    private String getDifferenceInDaysString(long dateMillis) {
        final Calendar c = Calendar.getInstance();
        final long differenceMillis = c.getTimeInMillis() - dateMillis;
        final long difference = differenceMillis / MILLIS_IN_DAY;
        String result;
        if (difference > 1) {
            result = difference + " " + getContext().getString(R.string.days_ago);
        } else if (difference == 1){
            result = difference + " " + getContext().getString(R.string.day_ago);
        } else {
            result = getContext().getString(R.string.today);
        }
        return result;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps an existing entry. LruCache.put rejects a null bitmap, so none is stored.
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss; getView and the loader treat null as not cached.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return cache.get(key);
    }

}
