/*
 * Binds album summaries to list rows that show a thumbnail, the album name, who added the latest
 * photo and how many days ago the album was updated. Each row uses the first entry of the album's
 * latest photos; with no photos, the row shows the empty-album image and text. Thumbnails come
 * from PhotoFilesManager at Thumb75 size. Until the full bitmap is loaded, a low-quality bitmap is
 * shown, or a blank image if there is none.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AlbumServerPhoto;
import com.midafen.shotvibelib.AlbumSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbumListAdapter extends ArrayAdapter<AlbumSummary> {
    /**
     * 86,400,000 milliseconds; displayLastUpdated gets its whole-day counts by integer division by
     * this value.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
    private final LayoutInflater layoutInflator;
    private static final Logger LOG = LoggerFactory.getLogger(AlbumListAdapter.class.getSimpleName());

    public AlbumListAdapter(Context context, ArrayList<AlbumSummary> data) {
        super(context, 0, data);

        layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and every view in the row is rebound below on each call, so no stale
        // content from an earlier album remains.
        if (convertView == null) {
            convertView = layoutInflator.inflate(R.layout.album_list_item, parent, false);
        }

        final AlbumSummary item = getItem(position);

        final ImageView albumThumbnail = (ImageView) convertView.findViewById(R.id.albumThumbnail);

        displayThumbnail(albumThumbnail, item);


        TextView albumName = (TextView) convertView.findViewById(R.id.albumName);
        displayName(albumName, item);

        TextView lastAddedBy = (TextView) convertView.findViewById(R.id.lastAddedByTextView);
        displayLastAddedBy(lastAddedBy, item);

        TextView daysAgo = (TextView) convertView.findViewById(R.id.textViewDaysAgo);
        displayLastUpdated(daysAgo, item);

        return convertView;
    }

    private void displayThumbnail(ImageView view, AlbumSummary item) {
        // display album thumbnail

        List<AlbumPhoto> albumLatestPhotos = item.getLatestPhotos();


        // TODO Figure out what photo to display as the album thumbnail
        if (albumLatestPhotos.size() > 0) {
            AlbumPhoto latestPhoto = albumLatestPhotos.get(0);

            AlbumServerPhoto serverPhoto = latestPhoto.getServerPhoto();

            if (serverPhoto != null) {
                // Requests the thumbnail download at high priority with no listener, before the
                // bitmap lookup below reads its current state.
                PhotoFilesManager.getInstance(getContext()).loadPhoto(new PhotoFilesManager.PhotoRequest(
                        serverPhoto.getId(),
                        serverPhoto.getUrl(),
                        PhotoFilesManager.PhotoSize.Thumb75,
                        PhotoFilesManager.PhotoRequest.NeededStage.ONLY_DOWNLOAD,
                        PhotoFilesManager.PhotoRequest.Priority.HIGH
                ), null);
            }



            if (latestPhoto.getServerPhoto() != null) {

                PhotoFilesManager photoFilesManager = PhotoFilesManager.getInstance(view.getContext());

                PhotoFilesManager.PhotoBitmap pbmp = photoFilesManager.getPhotoBitmap(
                        new PhotoFilesManager.PhotoRequest(
                                latestPhoto.getServerPhoto().getId(),
                                latestPhoto.getServerPhoto().getUrl(),
                                PhotoFilesManager.PhotoSize.Thumb75,
                                PhotoFilesManager.PhotoRequest.NeededStage.LOAD_BITMAP,
                                PhotoFilesManager.PhotoRequest.Priority.HIGH
                        )
                );

                // Shows the full thumbnail once it is loaded; otherwise the low-quality bitmap if
                // one exists, or a cleared image.
                if (pbmp.getState() == PhotoFilesManager.PhotoBitmap.State.LOADED) {
                    view.setImageBitmap(pbmp.getBmp());
                } else {
                    if (pbmp.getLowQualityBmp() != null) {
                        view.setImageBitmap(pbmp.getLowQualityBmp());
                    } else {
                        view.setImageDrawable(null);
                    }
                }

            } else {
                latestPhoto.getUploadingPhoto();
                Bitmap bmp = null;

                if (bmp != null) {
                    view.setImageBitmap(bmp);
                } else {
                    view.setImageDrawable(null);
                }
            }
        } else {
            view.setImageResource(R.drawable.empty_album);
        }

    }

    private void displayName(TextView view, AlbumSummary item) {
        view.setText(item.getName());
    }

    private void displayLastAddedBy(TextView view, AlbumSummary item) {
        List<AlbumPhoto> albumLatestPhotos = item.getLatestPhotos();

        if (albumLatestPhotos.size() > 0) {
            AlbumPhoto latestPhoto = albumLatestPhotos.get(0);
            // Shows the last-added-by label followed by the author nickname of the first latest
            // photo.
            view.setText(getContext().getString(R.string.last_added_by) + " " + latestPhoto.getAuthorNickname());
        } else {
            // Album is empty
            view.setText(getContext().getString(R.string.empty_album));
        }
    }


    private void displayLastUpdated(TextView view, AlbumSummary item) {
        // The stored timestamp is divided by 1000 before it is compared with the current time in
        // milliseconds.
        long itemMillis = item.getDateUpdated().getTimeStamp()/1000;
        // Integer division truncates: 36 hours ago gives 1 (one day ago), 48 hours gives 2, and
        // anything under 24 hours, or a time in the future, gives 0 or less and shows today.
        long numberDaysAgo = (Calendar.getInstance().getTimeInMillis() - itemMillis) / MILLIS_IN_DAY;
        if (numberDaysAgo > 1) {
            view.setText(numberDaysAgo + " " + getContext().getString(R.string.days_ago));
        } else if( numberDaysAgo == 1) {
            view.setText(numberDaysAgo + " " + getContext().getString(R.string.day_ago));
        } else {
            view.setText(getContext().getString(R.string.today));
        }

    }
}
