/*
 * Binds album summaries to rows of the main album list. getView inflates or reuses a row and hands
 * it to updateItem. updateItem fills in the cover thumbnail, organization ribbon, name, age in
 * days and new-photo badge, then tags the row with its summary. For the cover, it first queues a
 * download of the latest photo's small thumbnail with the hosting MainActivity as listener, then
 * DisplayAlbumPhotoThumbnail shows whatever bitmap the photo manager already holds. The adapter's
 * context must therefore be a MainActivity, or the cast fails.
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

import com.midafen.midafen.PhotoFilesManager.PhotoBitmap;
import com.midafen.midafen.PhotoFilesManager.PhotoRequest;
import com.midafen.midafen.PhotoFilesManager.PhotoSize;
import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AlbumServerPhoto;
import com.midafen.shotvibelib.AlbumSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivityListViewAdapter extends ArrayAdapter<AlbumSummary> {
    private final LayoutInflater mLayoutInflator;
    private static final int EMPTY_ALBUM_COVERS_ID = R.drawable.empty_album;
    /**
     * The product 86,400,000 is computed in int arithmetic and fits well below Integer.MAX_VALUE
     * before it is widened to long.
     */
    private static final long MILLIS_IN_DAY = 60 * 60 * 1000 * 24;    //60 sec * 60 min * 1000 ms * 24 hours
    /**
     * Null until initArrayOfNewPhotosNumbers runs. Each call to that method replaces the array
     * with a new zero-filled one of the given size.
     */
    private int[] newPhotosInAlbum;

    public MainActivityListViewAdapter(Context context, ArrayList<AlbumSummary> items) {
        super(context, 0, items);

        mLayoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it stands, so updateItem must overwrite every field that
        // could still hold the previous album's values.
        View r = null;
        if (convertView == null) {
            r = mLayoutInflator.inflate(R.layout.album_list_row, parent, false);
        }
        else
            r = convertView;
		
		AlbumSummary itemObj = getItem(position); 
		
		updateItem(position, itemObj, r);
		
        return r;
    }

    public void updateItem(int position, AlbumSummary item, View view) {
    	
    	ImageView albumThumbnailView = (ImageView) view.findViewById(R.id.albumThumbnail);
        List<AlbumPhoto> albumLatestPhotos = item.getLatestPhotos();
        // Only the first entry of getLatestPhotos drives the cover and the last-added-by line. An
        // empty list shows the empty-album drawable and text instead.
        if (albumLatestPhotos.size() > 0) {
            AlbumPhoto latestPhoto = albumLatestPhotos.get(0);
            
            AlbumServerPhoto serverPhoto = latestPhoto.getServerPhoto();
            PhotoFilesManager fileManager = PhotoFilesManager.getInstance(getContext());
            
            // Queues a download-only request at high priority with MainActivity as listener. The
            // bitmap itself is requested separately in DisplayAlbumPhotoThumbnail. A photo still
            // uploading has nothing to download.
            if (serverPhoto != null) {
                fileManager.loadPhoto(
                		new PhotoRequest(
                				serverPhoto.getId(),
                				serverPhoto.getUrl(),
                				PhotoSize.Thumb75,
                				PhotoRequest.NeededStage.ONLY_DOWNLOAD,
                				PhotoRequest.Priority.HIGH),
                		(MainActivity) getContext());
            }
            
            DisplayAlbumPhotoThumbnail(albumThumbnailView, latestPhoto);
            ((TextView)view.findViewById(R.id.lastAddedByTextView)).setText(getContext().getString(R.string.last_added_by) + " " + latestPhoto.getAuthorNickname());
            
        }
        else {
        	albumThumbnailView.setImageResource(EMPTY_ALBUM_COVERS_ID);
        	((TextView)view.findViewById(R.id.lastAddedByTextView)).setText(getContext().getString(R.string.empty_album));
        }

        ImageView albumOrgOverlay = (ImageView) view.findViewById(R.id.albumOrgOverlay);
        // A null org hides the ribbon with GONE, so it takes no space. A matching org picks its
        // drawable and makes the ribbon visible.
        String org = AlbumActivity.getAlbumOrg(item);
        if (org != null) {
        	if (org.equals("walla")) {
        		albumOrgOverlay.setImageResource(R.drawable.walla_ribbon_overlay);
        	} else if (org.equals("easyweb")) {
        		albumOrgOverlay.setImageResource(R.drawable.easyweb_ribbon_overlay);
        	} else if (org.equals("shvoong")) {
        		albumOrgOverlay.setImageResource(R.drawable.shvoong_ribbon_overlay);
        	} else if (org.equals("orange")) {
        		albumOrgOverlay.setImageResource(R.drawable.orange_ribbon_overlay);
        	}
            albumOrgOverlay.setVisibility(View.VISIBLE);
        } else {
        	albumOrgOverlay.setVisibility(View.GONE);
        }
		
		TextView albumNameView = ((TextView)view.findViewById(R.id.albumName));
        albumNameView.setText(item.getName());
        // The update timestamp is divided by 1000 before it is subtracted from the current time in
        // milliseconds, and integer division truncates the result to whole days. Example: 36 hours
        // elapsed gives 129,600,000 / 86,400,000 = 1, so the row reads one day ago. Anything under
        // 24 hours, or a time in the future, gives 0 or less and falls through to today.
        long numberDaysAgo = (Calendar.getInstance().getTimeInMillis() - item.getDateUpdated().getTimeStamp() / 1000) / MILLIS_IN_DAY;        
        TextView daysAgo = (TextView)view.findViewById(R.id.textViewDaysAgo);
        
        if (numberDaysAgo > 1)
        	daysAgo.setText(numberDaysAgo + " " + getContext().getString(R.string.days_ago));
        else if (numberDaysAgo == 1)
        	daysAgo.setText(numberDaysAgo + " " + getContext().getString(R.string.day_ago));
        else
        	daysAgo.setText(getContext().getString(R.string.today));
                
        TextView newPhotosView = (TextView)view.findViewById(R.id.newPhotosNumber);

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so other row content
        // does not shift when the count goes to zero.
        if (item.getNumNewPhotos() == 0)
        	newPhotosView.setVisibility(View.INVISIBLE);
        else {
        	newPhotosView.setVisibility(View.VISIBLE);
        	newPhotosView.setText(item.getNumNewPhotos() + "");
        }
        
        // Stores the bound summary on the row view, so code that holds only the view can get the
        // album back.
        view.setTag(item);
    }
    
    /**
     * Picks the best bitmap available right now without waiting. It uses the full thumbnail when
     * loaded, otherwise a low-quality one, otherwise it clears the view so a recycled row shows no
     * earlier cover. A photo with no server copy also ends with the view cleared.
     */
    private static void DisplayAlbumPhotoThumbnail(ImageView imageView, AlbumPhoto albumPhoto) {
        if (albumPhoto.getServerPhoto() != null) {
        	PhotoFilesManager fileManager = PhotoFilesManager.getInstance(imageView.getContext());

            PhotoBitmap pbmp = fileManager.getPhotoBitmap(new PhotoRequest(
            		albumPhoto.getServerPhoto().getId(),
        			albumPhoto.getServerPhoto().getUrl(),
        			PhotoSize.Thumb75,
        			PhotoRequest.NeededStage.LOAD_BITMAP,
        			PhotoRequest.Priority.HIGH));

        	if (pbmp.getState() == PhotoBitmap.State.LOADED) {
        		imageView.setImageBitmap(pbmp.getBmp());
            } else {
            	if (pbmp.getLowQualityBmp() != null) {
            		imageView.setImageBitmap(pbmp.getLowQualityBmp());
            	} else {
            		imageView.setImageDrawable(null);
            	}
            }
        } else {
            albumPhoto.getUploadingPhoto();
            Bitmap bmp = null;
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }
    
    public void initArrayOfNewPhotosNumbers(int size) {
    	newPhotosInAlbum = new int[size]; 
    }
    
    public int[] getArrayListOfNewPhotosNumbers() {
    	return newPhotosInAlbum;
    }
}
