/*
 * Feeds album photos into a sticky-header grid: each row shows either a photo still being uploaded
 * from the device or a photo already on the server. reloadSections rebuilds four parallel lists
 * (title, second title, avatar URL, item count), one entry per header, and the header callbacks
 * read them by index. Because of that, reloadSections must run after the items or sorting type
 * change and before the grid asks for headers. getView draws uploading photos from local thumbnail
 * files through BitmapManager, which decodes them off the UI thread and then refreshes the
 * adapter. It draws server photos from the state reported by PhotoFilesManager.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.midafen.midafen.PhotoFilesManager.PhotoBitmap;
import com.midafen.midafen.PhotoFilesManager.PhotoLoadListener;
import com.midafen.midafen.PhotoFilesManager.PhotoRequest;
import com.midafen.midafen.PhotoFilesManager.PhotoRequest.NeededStage;
import com.midafen.midafen.PhotoFilesManager.PhotoRequest.Priority;
import com.midafen.midafen.PhotoFilesManager.PhotoSize;
import com.midafen.shotvibelib.AlbumMember;
import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AlbumServerPhoto;
import com.midafen.shotvibelib.AlbumUploadingPhoto;
import com.midafen.shotvibelib.DateTime;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The context passed in must be an AlbumActivity, because getView casts getContext() to it to
 * receive photo-load callbacks.
 */
public class PhotoThumbnailAdapter extends ArrayAdapter<AlbumPhoto> implements StickyGridHeadersBaseAdapter {
	/**
	 * Parallel to additionalHeaderTitles, headerAvatarUrls and numItemsInHeader: index k in each
	 * list describes header k, so every branch that adds a header must add to all four.
	 */
	private final ArrayList<String> headerTitles = new ArrayList<>();
	private final ArrayList<String> additionalHeaderTitles = new ArrayList<>();
	private final ArrayList<String> headerAvatarUrls = new ArrayList<>();
	private final ArrayList<Integer> numItemsInHeader = new ArrayList<>();
	/**
	 * Read only when reloadSections looks up avatars, so members should be set before sections are
	 * reloaded.
	 */
	private ArrayList<AlbumMember> albumMembers = new ArrayList<>();
    /**
     * Passed to AlbumServerPhoto.isNew in getView to decide whether the new-photo marker shows.
     */
    private DateTime albumLastAccess = null;
	
	
		
	public void setMembers(List<AlbumMember> members){
        // Copies the caller's list, so later changes to it do not affect avatar lookup.
        this.albumMembers=new ArrayList<>(members);
	}
    public void setLastAccess(DateTime lastAccess){
        this.albumLastAccess = lastAccess;
    }
    /**
     * When non-null, new photos get the overlay image instead of the text badge.
     */
    private String showOrgNewOverlay;
    public void setShowOrgNewOverlay(String val){
        this.showOrgNewOverlay = val;
    }
	
	/**
	 * Looks the title up by linear search, so items with an equal title anywhere in the list share
	 * one header. The second title and avatar of the first such item are kept. For example, two
	 * authors with the same nickname merge into one header.
	 */
	private void increaseNumberOfItemsInSection(String sectionName, String additionalSectionName, String sectionAvatarUrl) {
		if (this.headerTitles.contains(sectionName)) {
			int index = this.headerTitles.indexOf(sectionName);
			numItemsInHeader.set(index, this.numItemsInHeader.get(index)+1);
		}
		else {
			this.headerTitles.add(sectionName);
			this.additionalHeaderTitles.add(additionalSectionName);
			this.headerAvatarUrls.add(sectionAvatarUrl);
			this.numItemsInHeader.add(1);
		}
	}

	/**
	 * Only stores the value: headers keep the old grouping until reloadSections is called.
	 */
	public void setSortingType(int newType){
		sortingType = newType;
	}

	public void reloadSections() {
		this.headerTitles.clear();
		this.additionalHeaderTitles.clear();
		this.numItemsInHeader.clear();
		this.headerAvatarUrls.clear();

		// Time-added sorting groups by elapsed-day string and contact sorting by author. Any other
		// value except feed sorting leaves no headers.
		if (sortingType == AlbumActivity.SORTING_TYPE_TIME_ADDED) {
			// Photos from the same elapsed-day bucket share a header even when they are not
			// adjacent, and all uploading photos share one "uploading" header.
			for (int i = 0; i < getCount(); i++) { // by days
                if (getItem(i).getServerPhoto()!=null)
                {
				    increaseNumberOfItemsInSection(getDifferenceInDaysString(getItem(i).getServerPhoto().getDateAdded().getTimeStamp()), "","");
                }
                else
                {
                    increaseNumberOfItemsInSection(getContext().getString(R.string.uploading), "","");
                }
			}
		}
		else if(sortingType==AlbumActivity.SORTING_TYPE_CONTACT){
			for (int i = 0; i < getCount(); i++) { // by user
                if (getItem(i).getServerPhoto()!=null)
                {
                    // Groups by nickname, while the avatar is looked up by member id of the first
                    // photo in that group; an author missing from albumMembers gives a null URL.
                    increaseNumberOfItemsInSection(getItem(i).getAuthorNickname(),"", getMemberAvatarUrl(getItem(i).getServerPhoto().getAuthor().getMemberId()));
                }
                else
                {
                    increaseNumberOfItemsInSection(getContext().getString(R.string.uploading), "","");
                }

			}
		}
		else if(sortingType==AlbumActivity.SORTING_TYPE_FEED)
		{
			// Feed sorting starts a new header whenever author nickname or day string differs from the
			// previous item. When item i-1 is a server photo, its header is always at
			// currentHeaderNumber.
			int currentHeaderNumber = -1;
			// Unlike the other modes, equal author and day only extend a header when the two
			// photos are adjacent, so one author can appear in several headers.
			for (int i = 0; i < getCount(); i++){ // by consecutive author and day
                if (i==0)
                {
                    if (getItem(i).getServerPhoto()!=null)
                    {
                        this.headerTitles.add(getItem(i).getServerPhoto().getAuthor().getMemberNickname());
                        this.additionalHeaderTitles.add(getDifferenceInDaysString(getItem(i).getServerPhoto().getDateAdded().getTimeStamp()));
                        this.headerAvatarUrls.add(getMemberAvatarUrl(getItem(i).getServerPhoto().getAuthor().getMemberId()));
                    }
                    else
                    {
                        this.headerTitles.add(getContext().getString(R.string.uploading));
                        this.headerAvatarUrls.add("");
						this.additionalHeaderTitles.add("");
                    }
					this.numItemsInHeader.add(1);
					currentHeaderNumber+=1;
                }
				else
				{
                    if (getItem(i).getServerPhoto()!=null)
                    {
                        // The previous item must also be a server photo; a server photo following
                        // an uploading photo always opens a new header.
                        if (getItem(i-1).getServerPhoto()!=null && getItem(i).getServerPhoto().getAuthor().getMemberNickname().equals(getItem(i-1).getServerPhoto().getAuthor().getMemberNickname()) && getDifferenceInDaysString(getItem(i).getServerPhoto().getDateAdded().getTimeStamp()).equals(getDifferenceInDaysString(getItem(i-1).getServerPhoto().getDateAdded().getTimeStamp())))
                        {
                            this.numItemsInHeader.set(currentHeaderNumber, this.numItemsInHeader.get(currentHeaderNumber)+1 );
                        }
                        else
                        {
                            this.headerTitles.add(getItem(i).getServerPhoto().getAuthor().getMemberNickname());
                            this.additionalHeaderTitles.add(getDifferenceInDaysString(getItem(i).getServerPhoto().getDateAdded().getTimeStamp()));
                            this.headerAvatarUrls.add(getMemberAvatarUrl(getItem(i).getServerPhoto().getAuthor().getMemberId()));
							this.numItemsInHeader.add(1);
							currentHeaderNumber+=1;
                        }
                    }
                    else{
						// All uploading photos in feed mode are counted under the single existing
						// "uploading" header, wherever it sits, rather than opening one per run.
						if (this.headerTitles.contains(getContext().getString(R.string.uploading))) {
							increaseNumberOfItemsInSection(getContext().getString(R.string.uploading), "","");
						}
						else{
							this.headerTitles.add(getContext().getString(R.string.uploading));
							this.additionalHeaderTitles.add("");
							this.headerAvatarUrls.add("");
							this.numItemsInHeader.add(1);
							currentHeaderNumber += 1;
						}
                    }
                }
			}
		}
	}

	/**
	 * Linear search over the members; returns null when no member matches, which getHeaderView
	 * treats differently from the empty string used for uploading headers.
	 */
	private String getMemberAvatarUrl(long memberID){
		String response=null;
		int membersSize = albumMembers.size();
		for (int i=0;i<membersSize;i++)
		{
            if (albumMembers.get(i).getUser().getMemberId() == memberID)
            {
                response = albumMembers.get(i).getUser().getMemberAvatarUrl();
                break;
            }
		}
		return response;
	}

	/**
	 * Only photos added through this method are prefetched. Server photos are requested as
	 * download-only thumbnails so the file is ready before getView asks for a bitmap; uploading
	 * photos need no request.
	 */
	@Override
    public void add(AlbumPhoto obj) {
        super.add(obj);
        if (obj.getServerPhoto() != null) {
            mPhotoFilesManager.loadPhoto(new PhotoRequest(obj.getServerPhoto().getId(), obj.getServerPhoto().getUrl(), PhotoSize.Thumb75, NeededStage.ONLY_DOWNLOAD, Priority.HIGH), mPhotoLoadListener);
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Stops the listener given at construction from receiving further load callbacks once the
        // items are gone.
        mPhotoFilesManager.unregisterPhotoLoadListener(this.mPhotoLoadListener);
    }

	private final PhotoFilesManager.PhotoLoadListener mPhotoLoadListener;

	private final LayoutInflater layoutInflater;
	private int sortingType;
    private long userId;
    private final PhotoFilesManager mPhotoFilesManager;
    /**
     * Holds decoded local thumbnails for uploading photos and calls notifyDataSetChanged on this
     * adapter when a decode finishes.
     */
    private BitmapManager mBitmapManager;

	public PhotoThumbnailAdapter(Context context, PhotoFilesManager photoFilesManager, PhotoLoadListener photoLoadListener, int sortingType, ArrayList<AlbumPhoto> list) {
		super(context, 0, list);

        mPhotoFilesManager = photoFilesManager;
        mPhotoLoadListener = photoLoadListener;

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sortingType=sortingType;
        showOrgNewOverlay = null;
        // Read once here; isNew compares photos against this user id.
        this.userId = UserSettings.getAuthData(this.getContext()).getUserId();
        this.mBitmapManager = new BitmapManager(context);
        this.mBitmapManager.setAdapter(this);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		AlbumPhoto photo = this.getItem(position);

		View albumGridViewItem;
		// A new row gets a ViewHolder so later reuses skip findViewById for these views; the
		// spinner, progress bar and overlay are still looked up on every call.
		if (convertView == null) {
			albumGridViewItem = layoutInflater.inflate(R.layout.album_gridview_item, null);
			ViewHolder tag = new ViewHolder();
			tag.photo = (ImageView) albumGridViewItem.findViewById(R.id.photoImageView);
            tag.newPhotoBadge = (TextView) albumGridViewItem.findViewById(R.id.newPhotoBadge);
			tag.albumPhoto = photo;
			tag.uploadingOriginal = (ImageView)albumGridViewItem.findViewById(R.id.uploadingOriginal);

			albumGridViewItem.setTag(tag);
		} else {
			albumGridViewItem = convertView;
		}
        ImageView albumOrgNewOverlay = (ImageView)albumGridViewItem.findViewById(R.id.albumOrgNewOverlay);
		ViewHolder viewHolder = (ViewHolder) albumGridViewItem.getTag();

		ProgressBar spinningWheel = (ProgressBar) albumGridViewItem.findViewById(R.id.spinningWheel);
		ProgressBar progressBar = (ProgressBar) albumGridViewItem.findViewById(R.id.progressBar);

        // Recycled rows keep the visibility of whatever photo they showed before, so all three
        // markers are hidden first and re-shown only when this photo needs them.
        viewHolder.newPhotoBadge.setVisibility(View.GONE);
        albumOrgNewOverlay.setVisibility(View.GONE);
        viewHolder.uploadingOriginal.setVisibility(View.GONE);
		if (photo.getUploadingPhoto() != null) {
			AlbumUploadingPhoto uploadingPhoto = photo.getUploadingPhoto();
			// A progress of exactly 0 shows the indeterminate spinner; any other value shows the
			// bar.
			if (uploadingPhoto.getUploadProgress() == 0) {
				spinningWheel.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
			else {
				spinningWheel.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);

				// The transfer fills at most 75 on the bar, e.g. a progress of 0.5 gives 37 after
				// truncation; the jump to 100 below marks the finished server-side steps.
				int progressPercent = (int)(uploadingPhoto.getUploadProgress() * 75);
				progressBar.setProgress(progressPercent);
			}

			if (uploadingPhoto.getState() == AlbumUploadingPhoto.State.Uploaded || uploadingPhoto.getState() == AlbumUploadingPhoto.State.AddingToAlbum) {
				progressBar.setProgress(100);
			}

			// While saving no image is shown, and while preparing files a stock gallery icon is
			// shown; only later states read the local thumbnail.
			if (uploadingPhoto.getState() ==AlbumUploadingPhoto.State.Saving){
				viewHolder.photo.setImageDrawable(null);
			}else{
                if (uploadingPhoto.getState() == AlbumUploadingPhoto.State.PreparingFiles)
                {
                    viewHolder.photo.setImageResource(android.R.drawable.ic_menu_gallery);
                }else {

                    // A cache miss queues an asynchronous decode and returns null, so the cell is
                    // blank until the decode triggers notifyDataSetChanged and getView runs again
                    // with a cache hit.
                    Bitmap bmp = this.mBitmapManager.fetch(uploadingPhoto.getBitmapThumbPath());
                    if (bmp != null) {
                        viewHolder.photo.setImageBitmap(bmp);
                    } else {
                        viewHolder.photo.setImageDrawable(null);
                    }
                }
			}
			
			
		} else {
			AlbumServerPhoto serverPhoto = photo.getServerPhoto();

			// Else-branch items are assumed to be server photos; an item with neither kind set
			// would fail here.
			if (serverPhoto.getUploadingOriginal())
                viewHolder.uploadingOriginal.setVisibility(View.VISIBLE);

            if(serverPhoto.isNew(this.albumLastAccess, this.userId)){
                // Any non-null value shows the overlay view in place of the text badge. Four
                // recognised values each choose its drawable.
                if (this.showOrgNewOverlay != null)
                {
                    if (this.showOrgNewOverlay.equals("walla"))
                        albumOrgNewOverlay.setImageResource(R.drawable.walla_new);
                    else if (this.showOrgNewOverlay.equals("easyweb"))
                        albumOrgNewOverlay.setImageResource(R.drawable.easyweb_new);
                    else if (this.showOrgNewOverlay.equals("shvoong"))
                        albumOrgNewOverlay.setImageResource(R.drawable.shvoong_new);
                    else if (this.showOrgNewOverlay.equals("orange"))
                        albumOrgNewOverlay.setImageResource(R.drawable.orange_new);
                    albumOrgNewOverlay.setVisibility(View.VISIBLE);

                }
                else
                    viewHolder.newPhotoBadge.setVisibility(View.VISIBLE);
            }


            // Asks for the thumbnail to be decoded, with the activity as listener so it can
            // refresh the grid when loading progresses; the lookup below only reads the current
            // state.
            mPhotoFilesManager.loadPhoto(new PhotoRequest(serverPhoto.getId(), serverPhoto.getUrl(), PhotoSize.Thumb75, NeededStage.LOAD_BITMAP, Priority.HIGH), (AlbumActivity)this.getContext());

			// Built with the same id, URL, size and stage as the load request above so it refers
			// to the same cached entry.
			PhotoBitmap pbmp = mPhotoFilesManager.getPhotoBitmap(new PhotoRequest(serverPhoto.getId(), serverPhoto.getUrl(), PhotoSize.Thumb75, NeededStage.LOAD_BITMAP, Priority.HIGH));
			if (pbmp.getState() == PhotoBitmap.State.LOADED) {
				spinningWheel.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

				viewHolder.photo.setImageBitmap(pbmp.getBmp());
			} else {
				// While the full thumbnail is not loaded, a low-quality bitmap is shown if the
				// manager has one, otherwise the image is cleared.
				if (pbmp.getLowQualityBmp() != null) {
					viewHolder.photo.setImageBitmap(pbmp.getLowQualityBmp());
				} else {
					viewHolder.photo.setImageDrawable(null);
				}

				switch (pbmp.getState()) {
				case QUEUED_FOR_DOWNLOAD:
					spinningWheel.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					break;

				case DOWNLOADING:
					spinningWheel.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(pbmp.getDownloadProgress());
					break;

				case LOADING:
					spinningWheel.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					break;

				default:
					break;
				}
			}
		}

		return albumGridViewItem;
    }

	@Override
	public int getCountForHeader(int header) {
		// Count of items under header k as computed by reloadSections; an index past the last
		// header throws.
		return this.numItemsInHeader.get(header);
	}

	@Override
	public int getNumHeaders() {
		return this.headerTitles.size();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View albumGridHeaderItem;
		if (convertView == null) {
			albumGridHeaderItem = this.layoutInflater.inflate(R.layout.gallery_album_grid_header, null);
			ViewHolderHeader tag = new ViewHolderHeader();
			tag.header = (TextView) albumGridHeaderItem.findViewById(R.id.headerTextView);
			tag.additionalHeaderTextView = (TextView) albumGridHeaderItem.findViewById(R.id.additionalHeaderTextView);
			tag.headerImageView=(ImageView)albumGridHeaderItem.findViewById(R.id.headerImageView);
			albumGridHeaderItem.setTag(tag);
		} else {
			albumGridHeaderItem = convertView;
		}

		ViewHolderHeader holder = (ViewHolderHeader)albumGridHeaderItem.getTag();
		holder.header.setText(this.headerTitles.get(position));
		holder.additionalHeaderTextView.setText(this.additionalHeaderTitles.get(position));
		// An empty URL marks a header with no avatar and hides the image. A null URL, from an
		// author not found among members, shows the placeholder without starting a load.
		if (this.headerAvatarUrls.get(position) != null && this.headerAvatarUrls.get(position).equals("")){
			holder.headerImageView.setVisibility(View.GONE);
		}
		else{
			holder.headerImageView.setImageResource(R.drawable.profile_photo_empty);
			holder.headerImageView.setVisibility(View.VISIBLE);
            // The placeholder stays until ImageLoader replaces it with the downloaded avatar.
            if (this.headerAvatarUrls.get(position) != null)
			    ImageLoader.getInstance().displayImage(this.headerAvatarUrls.get(position), holder.headerImageView);
		}
		
		return albumGridHeaderItem;
	}
	
	/**
	 * 86,400,000 milliseconds.
	 */
	private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	
	//input is in microtime
	private String getDifferenceInDaysString(long photo_time){
		Calendar rightNow = Calendar.getInstance();
		long currentTime = rightNow.getTimeInMillis();
		// Converts microseconds to milliseconds so it can be compared with Calendar's millisecond
		// clock.
		photo_time = photo_time/1000;
		long difference = currentTime - photo_time;
		long numberDaysAgo= difference/MILLIS_IN_DAY;
		// Whole days by integer division: 50 hours ago gives 2 and "2 days ago" style text, 30
		// hours gives 1 with the singular string, and under 24 hours or a future time gives
		// "today".
		if (numberDaysAgo>1)
			return numberDaysAgo+" "+getContext().getString(R.string.days_ago);
		else if (numberDaysAgo==1)
			return numberDaysAgo+" "+getContext().getString(R.string.day_ago);
		else
			return getContext().getString(R.string.today);
	}
	
	/**
	 * Cached on the row's tag so a recycled convertView can be re-bound without looking its views
	 * up again.
	 */
	private static final class ViewHolder {
		private ImageView photo;
        private TextView newPhotoBadge;
		private ImageView uploadingOriginal;

		/**
		 * Set only when the row is first inflated.
		 */
		private AlbumPhoto albumPhoto;
	}

	private static final class ViewHolderHeader {
		private TextView header;
		private TextView additionalHeaderTextView;
		private ImageView headerImageView;
	}

	/**
	 * Decodes uploading-photo thumbnails from file paths on one background thread. It keeps them
	 * in a pixel-bounded LRU cache and posts a refresh of the adapter to the thread that created
	 * it.
	 */
	private static class BitmapManager {
        private BaseAdapter mAdapter = null;

        private final BitmapCache mBitmapCache;
        /**
         * A stack, so the most recently requested path is decoded first, which favours the cells
         * currently being drawn during scrolling.
         */
        private final Stack<String> mPhotoLoadQueue;
        private final ExecutorService mExecutorService;
        private final Handler mHandler;

        public BitmapManager(Context context) {
            final int deviceWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
            final int deviceHeightPixels = context.getResources().getDisplayMetrics().heightPixels;

            mBitmapCache = new BitmapCache(deviceWidthPixels, deviceHeightPixels);
            mPhotoLoadQueue = new Stack<String>();
            // One worker thread, so decodes run one at a time and never in parallel with each
            // other.
            mExecutorService = Executors.newSingleThreadExecutor();
            // Binds to the looper of the constructing thread, so adapter refreshes posted from the
            // worker run on that thread.
            mHandler = new Handler();
        }

        public Bitmap fetch(String filePath) {
            Bitmap bmp = mBitmapCache.get(filePath);

            if (bmp == null) {
                // Asynchronously load image
                loadBitmap(filePath);

                // Return null and render placeholder image
                return null;
            } else {
                // Return image from cache
                return bmp;
            }
        }

        private void loadBitmap(String photoPath) {
            // The stack is shared by the UI thread (push) and the worker (pop), so both sides lock
            // it.
            synchronized (mPhotoLoadQueue) {
                mPhotoLoadQueue.push(photoPath);
            }
            // Each push is paired with exactly one task, and each task pops one path, so every
            // queued path is eventually handled even though the order is last-in-first-out.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    loadNextPhoto();
                }
            });
        }

        private void loadNextPhoto() {
            String photoPath;

            synchronized (mPhotoLoadQueue) {
                // Guards against an empty stack so pop never throws.
                if (mPhotoLoadQueue.size() == 0) {
                    return;
                }

                photoPath = mPhotoLoadQueue.pop();
            }

            // The same path can be queued several times before its first decode finishes;
            // rechecking the cache avoids decoding it again.
            Bitmap bmp = mBitmapCache.get(photoPath);
            if (bmp == null) {
                bmp = BitmapFactory.decodeFile(photoPath);
                // A missing or unreadable file gives nothing to cache or show
                if (bmp == null) {
                    return;
                }

                mBitmapCache.put(photoPath, bmp);
            }

            // notifyDataSetChanged must run on the UI thread, so it is posted through the handler;
            // getView then finds the bitmap in the cache.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Must be called before any fetch, because loadNextPhoto calls notifyDataSetChanged on
         * this field.
         */
        public void setAdapter(BaseAdapter adapter) {
            this.mAdapter = adapter;
        }

        /**
         * LruCache evicts least-recently-used bitmaps once the summed sizeOf values exceed the
         * limit given to the constructor.
         */
        private static class BitmapCache extends LruCache<String, Bitmap> {
            // cache size in pixels, as a multiple of the screen area
            private static final float SCREEN_FULLS = 4.5f;

            public BitmapCache(int deviceWidthPixels, int deviceHeightPixels) {
                // Limit in pixels, e.g. a 1080 by 1920 screen gives 1080 * 1920 * 4.5 = 9,331,200.
                super((int)(deviceWidthPixels * deviceHeightPixels * SCREEN_FULLS));
            }

            @Override
            protected int sizeOf (String key, Bitmap value) {
                // Counts pixels, not bytes, so it matches the pixel limit: a 200 by 200 bitmap
                // costs 40,000, and about 233 fit in the 9,331,200 example.
                return value.getWidth() * value.getHeight();
            }
        }
    }
}
