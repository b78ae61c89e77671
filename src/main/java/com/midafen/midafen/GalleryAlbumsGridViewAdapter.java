/*
 * Shows gallery buckets in a grid, each cell with the bucket name and a micro thumbnail. Every
 * bind starts a new low-priority thread to load the thumbnail and stamps the reused ViewHolder
 * with a start time; the loader only applies its bitmap if the holder still carries that same
 * time, so a recycled cell never shows another bucket's image. For example, a cell bound to bucket
 * A at time 1000 and rebound to B at 1005 discards A's result because 1005 differs from 1000.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GalleryAlbumsGridViewAdapter extends ArrayAdapter<ContentProviderManager.Bucket> {
    private final LayoutInflater mLayoutInflator;

    private static final class ViewHolder {
        private ImageView imageView;
        private TextView textView;
        /**
         * threadStartTime is the stamp of the most recent bind of this cell and is compared
         * against each loader's own start time.
         */
        private Thread loadingThread;
        private long threadStartTime;
    }

    public GalleryAlbumsGridViewAdapter(GalleryAlbumActivity context, ArrayList<ContentProviderManager.Bucket> objects) {
        super(context, 0, objects);

        mLayoutInflator = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.gallery_album_grid_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.galleryThumbnail);
            holder.textView = (TextView) convertView.findViewById(R.id.bucketName);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        ContentProviderManager.Bucket bucket = getItem(position);

        holder.textView.setText(bucket.getBucketName());
        // Clears the image so a recycled cell shows nothing instead of its previous bucket while
        // the new thumbnail loads.
        holder.imageView.setImageDrawable(null);

        // The start time is stored on the holder and passed to the loader; a later bind overwrites
        // the holder's copy and invalidates this loader.
        long startTime = System.currentTimeMillis();
        holder.threadStartTime = startTime;
        holder.loadingThread = new Thread(new LoadingRunnable(
                getContext(),
                holder,
                bucket,
                startTime));
        holder.loadingThread.start();

        return convertView;
    }

    private class LoadingRunnable implements Runnable {
        private final ViewHolder holder;
        private final ContentProviderManager.Bucket item;
        private final Context context;
        private final long startTime;

        public LoadingRunnable(Context context, ViewHolder holder, ContentProviderManager.Bucket item, long startTime) {
            this.holder = holder;
            this.item = item;
            this.context = context;
            this.startTime = startTime;
        }

        @Override
        public void run() {
            // Lower priority keeps thumbnail loading from competing with scrolling on the main
            // thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // Runs on the background thread, as the content resolver query may be slow.
            final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.getThumbnailId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);

            // Only show the thumbnail if the view has not been recycled for another item meanwhile
            if (holder.threadStartTime == startTime) {
                holder.imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the thread that binds the cell: it may have been
                        // rebound since the check above.
                        if (holder.threadStartTime != startTime) {
                            return;
                        }
                        // Stops any fade still running from an earlier bind before starting a new
                        // one.
                        holder.imageView.clearAnimation();
                        holder.imageView.setImageBitmap(bitmap);
                        holder.imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                    }
                });
            }
        }
    }
}
