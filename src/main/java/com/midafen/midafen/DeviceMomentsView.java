/*
 * Shows the device's camera photos as "moments": photos in the MediaStore bucket named by
 * CameraNotificationManager.getCameraBucketDisplayName, grouped wherever consecutive shots are
 * more than eight hours apart. On first attach the view shows a centred spinner and runs
 * MomentsLoader, which queries and groups the photos off the UI thread. Its onPostExecute then
 * replaces the spinner with a ListView backed by MomentsRowAdapter. Each row asks a BitmapManager
 * for thumbnails; a miss returns null and queues a decode on one worker thread. When a decode
 * finishes, the manager posts notifyDataSetChanged so the rows redraw from the cache, and row
 * clicks go to the DeviceMomentsListener.
 */
package com.midafen.midafen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceMomentsView extends RelativeLayout {
	public DeviceMomentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("DeviceMomentsView", "DeviceMomentsView");

		// Starts true so that only the first onAttachedToWindow builds the spinner and starts a
		// load.
		mShouldLoad = true;
	}

	public void setDeviceMomentsListener(DeviceMomentsListener deviceMomentsListener) {
		mDeviceMomentsListener = deviceMomentsListener;
	}

	public void setWithCreateEmptyAlbum(boolean withCreateEmptyAlbum) {
		mWithCreateEmptyAlbum = withCreateEmptyAlbum;
	}

	/**
	 * When true, the adapter puts a null row at position 0, drawn as the create-empty-album row.
	 * Clicking that row calls onCreateEmptyAlbumClicked instead of onDeviceMomentClicked; it must
	 * be set before the load finishes, as reportMomentsLoaded reads it once.
	 */
	private boolean mWithCreateEmptyAlbum = false;
	private DeviceMomentsListener mDeviceMomentsListener = null;

	/**
	 * Rows arrive newest first, and each photo is compared with the one just before it, not with
	 * the first of its group. Example: shots at 20:00, 15:00 and 06:00 give gaps of 5h (same
	 * moment) and 9h (new moment), so [20:00, 15:00] closes with the title of 15:00. A chain of
	 * 7-hour gaps stays one moment however long it runs, and an empty cursor returns an empty
	 * array.
	 */
	private static Moment[] loadMoments(Context context, String bucketDisplayName) {
		Cursor cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN},
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
						new String[] {bucketDisplayName},
						MediaStore.Images.Media.DATE_TAKEN + " DESC");

		Log.i("ListingImages", " query count=" + cursor.getCount());

		ArrayList<Moment> result = new ArrayList<Moment>();
		// 28,800,000 ms, well inside int range before it widens to long.
		final long momentThresholdMilli = 1000 * 60 * 60 * 8; // 8 hours in milliseconds
		ArrayList<String> currentMoment = new ArrayList<String>();
		try {
			long prevDateTaken = -1;
			while (cursor.moveToNext()) {
				String photoPath = cursor.getString(0);
				long dateTaken = cursor.getLong(1);
				// On the first row the difference becomes 0, so the first photo always joins
				// currentMoment; this is why the else branch below never sees an empty group.
				if (prevDateTaken == -1) {
					prevDateTaken = dateTaken;
				}

				if (prevDateTaken - dateTaken <= momentThresholdMilli) {
					currentMoment.add(photoPath);
				}
				else {
					// prevDateTaken is the oldest photo of the group being closed, so each title
					// is that photo's date.
					String title = formatDate(prevDateTaken);
					String[] imagePaths = currentMoment.toArray(new String[currentMoment.size()]);
					if (imagePaths.length == 0) {
						throw new IllegalStateException("Something went wrong");
					}
					MomentLayout.Arrangement arrangement = chooseArrangement(imagePaths);

					Moment moment = new Moment(title, imagePaths, arrangement);
					result.add(moment);

					currentMoment.clear();
					currentMoment.add(photoPath);
				}

				prevDateTaken = dateTaken;
			}

			// The last group of photos still has to become a moment
			if (!currentMoment.isEmpty()) {
				String[] imagePaths = currentMoment.toArray(new String[currentMoment.size()]);
				result.add(new Moment(formatDate(prevDateTaken), imagePaths, chooseArrangement(imagePaths)));
			}
		}
		finally {
			cursor.close();
		}

		return result.toArray(new Moment[result.size()]);
	}

	/**
	 * Uses the default locale and time zone in FULL style, so the title spells out the weekday,
	 * month, day and year.
	 */
	public static String formatDate(long milliseconds) {
		Date date = new Date(milliseconds);
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL);
		return formatter.format(date);
	}

	/**
	 * Counts 1 to 5 map to fixed layouts; 6 or more pick at random: 40% GRID_SIX, 40% COLLAGE_SIX,
	 * 20% ONE_ABOVE_FOUR, so a reload can lay out the same moment differently. getMomentView reads
	 * the first arrangement.numPhotos() paths, so no arrangement chosen here may ask for more
	 * paths than the moment has.
	 */
	private static MomentLayout.Arrangement chooseArrangement(String[] photoPaths) {
		MomentLayout.Arrangement arrangement;
		if (photoPaths.length == 1) {
			arrangement = MomentLayout.Arrangement.SINGLE;
		}
		else if (photoPaths.length == 2) {
			arrangement = MomentLayout.Arrangement.PAIR;
		}
		else if (photoPaths.length == 3) {
			arrangement = MomentLayout.Arrangement.ONE_BY_TWO;
		}
		else if (photoPaths.length == 4) {
			arrangement = MomentLayout.Arrangement.GRID_FOUR;
		}
		else if (photoPaths.length == 5) {
			arrangement = MomentLayout.Arrangement.ONE_ABOVE_FOUR;
		}
		else {
			double r = Math.random();
			if (r < 0.4) {
				arrangement = MomentLayout.Arrangement.GRID_SIX;
			}
			else if (r < 0.8) {
				arrangement = MomentLayout.Arrangement.COLLAGE_SIX;
			}
			else {
				arrangement = MomentLayout.Arrangement.ONE_ABOVE_FOUR;
			}
		}

		return arrangement;
	}

	private ProgressBar mProgressBar;
	private Moment[] mLoadedMoments;
	private boolean mShouldLoad;
	private ListView mListView;

	/**
	 * Placeholder shown while MomentsLoader runs; reportMomentsLoaded removes it through
	 * mProgressBar.
	 */
	private void setLoading() {
		mProgressBar = new ProgressBar(getContext());
		mProgressBar.setIndeterminate(true);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		addView(mProgressBar, params);
	}

	/**
	 * Runs on the UI thread from onPostExecute and builds the list once, with its own
	 * BitmapManager.
	 */
	private void reportMomentsLoaded(Moment[] newMoments) {
		Log.i("DeviceMomentsView", "newMoments: " + newMoments.length);

		removeView(mProgressBar);

		mListView = new ListView(getContext());
		mListView.setDivider(null);
		mListView.setDividerHeight(0);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(mListView, params);

		BitmapManager bitmapManager = new BitmapManager(getContext());
		final MomentsRowAdapter momentsRowAdapter = new MomentsRowAdapter(getContext(), bitmapManager, newMoments, mWithCreateEmptyAlbum);
		// Linked before the ListView gets the adapter, so mAdapter is set before any getView call
		// can start a decode that later calls notifyDataSetChanged.
		bitmapManager.setAdapter(momentsRowAdapter);
		mListView.setAdapter(momentsRowAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDeviceMomentsListener != null) {
					// Only the create-empty-album row holds null, so a null item is how that row
					// is told apart from a moment.
					Moment moment = momentsRowAdapter.getItem(position);
					if (moment == null) {
						mDeviceMomentsListener.onCreateEmptyAlbumClicked();
					}
					else {
						mDeviceMomentsListener.onDeviceMomentClicked(moment.title, moment.imagePaths);
					}
				}
			}
		});
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Log.i("DeviceMomentsView", "onSaveInstanceState");

		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);

		Log.i("DeviceMomentsView", "onRestoreInstanceState");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Log.i("DeviceMomentsView", "onAttachedToWindow");

		if (mShouldLoad) {
			setLoading();

			MomentsLoader momentsLoader = new MomentsLoader(this, getContext());
			momentsLoader.execute();
			// Loaded once: attaching again keeps the list (or the load) already there
			mShouldLoad = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i("DeviceMomentsView", "onSizeChanged(" + w + ", " + h + ", " + oldw + ", " + oldh + ")");
	}

	public interface DeviceMomentsListener {
		void onDeviceMomentClicked(String title, String[] deviceImagePaths);
		void onCreateEmptyAlbumClicked();
	}

	protected static class SavedState extends BaseSavedState {
		public SavedState(Parcelable superState) {
			super(superState);
		}
	}

	/**
	 * doInBackground queries on a worker thread, and onPostExecute delivers on the UI thread. The
	 * view is held weakly, so a view that has been collected is not kept alive by the task and the
	 * result is then dropped; the Context is held strongly.
	 */
	private static class MomentsLoader extends AsyncTask<Void, Void, Moment[]> {
		WeakReference<DeviceMomentsView> mDeviceMomentsView;
		Context mContext;

		public MomentsLoader(DeviceMomentsView deviceMomentsView, Context context) {
			mDeviceMomentsView = new WeakReference<DeviceMomentsView>(deviceMomentsView);
			mContext = context;
		}

		@Override
		protected Moment[] doInBackground(Void... params) {
			String cameraBucketDisplayName = CameraNotificationManager.getCameraBucketDisplayName(mContext);
			return loadMoments(mContext, cameraBucketDisplayName);
		}

		@Override
		protected void onPostExecute(Moment[] moments) {
			super.onPostExecute(moments);

			DeviceMomentsView deviceMomentsView = mDeviceMomentsView.get();
			if (deviceMomentsView != null) {
				deviceMomentsView.reportMomentsLoaded(moments);
			}
		}
	}

	/**
	 * Immutable; imagePaths keeps the query's newest-first order.
	 */
	private static class Moment {
		public Moment(String title, String[] imagePaths, MomentLayout.Arrangement arrangement) {
			this.title = title;
			this.imagePaths = imagePaths;
			this.arrangement = arrangement;
		}

		public final String title;
		public final String[] imagePaths;
		public final MomentLayout.Arrangement arrangement;
	}

	private static class MomentsRowAdapter extends ArrayAdapter<Moment> {
		private final boolean mWithCreateEmptyAlbum;
		private final BitmapManager mBitmapManager;
		private final LayoutInflater mLayoutInflator;

		public MomentsRowAdapter(Context context, BitmapManager bitmapManager, Moment[] moments, boolean withCreateEmptyAlbum) {
			super(context, 0, constructMomentsArray(moments, withCreateEmptyAlbum));

			mBitmapManager = bitmapManager;
			mWithCreateEmptyAlbum = withCreateEmptyAlbum;
			mLayoutInflator = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * With the flag, 3 moments become 4 rows [null, m0, m1, m2]; without it the given array is
		 * used as is.
		 */
		private static Moment[] constructMomentsArray(Moment[] moments, boolean withCreateEmptyAlbum) {
			Moment[] rowMoments;
			if (withCreateEmptyAlbum) {
				rowMoments = new Moment[moments.length + 1];
				rowMoments[0] = null;
				System.arraycopy(moments, 0, rowMoments, 1, moments.length);
			}
			else {
				rowMoments = moments;
			}

			return rowMoments;
		}

		/**
		 * Two types make the ListView hand each builder only convertViews of its own kind, so
		 * getMomentView always finds a ViewTag on a recycled view.
		 */
		@Override
		public int getViewTypeCount() {
			return ViewType.count;
		}

		@Override
		public int getItemViewType(int position) {
			if ((position == 0) && mWithCreateEmptyAlbum) {
				return ViewType.CREATE_EMPTY_ALBUM.ordinal();
			}
			else {
				return ViewType.MOMENT.ordinal();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			View view;
			if (type == ViewType.CREATE_EMPTY_ALBUM.ordinal()) {
				view = getCreateEmptyAlbumView(position, convertView, parent);
			}
			else if (type == ViewType.MOMENT.ordinal()) {
				view = getMomentView(position, convertView, parent);
			}
			else {
				// Cannot be reached while getItemViewType returns only the two values above.
				throw new IllegalStateException("Unknown ViewType: " + type);
			}

			return view;
		}

		private View getCreateEmptyAlbumView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView != null) {
				view = convertView;
			}
			else {
				view = mLayoutInflator.inflate(R.layout.device_moments_create_empty_list_row, null);
			}

			return view;
		}

		private View getMomentView(int position, View convertView, ViewGroup parent) {
			View view;
			MomentLayout momentLayout;
			if(convertView != null) {
				// Recycled view
				view = convertView;
			}
			else {
				// No recycled view. Need to construct a new view
				view = mLayoutInflator.inflate(R.layout.device_moments_list_row, null);

				momentLayout = (MomentLayout) view.findViewById(R.id.momentLayout);
				// Drops whatever children the inflated layout gave momentLayout, so that it holds
				// only the pairs ViewTag adds.
				momentLayout.removeAllViews();

				ViewTag viewTag = new ViewTag(getContext());
				viewTag.addViewsTo(momentLayout);

				view.setTag(viewTag);
			}

			Moment moment = getItem(position);

			TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
			TextView numPhotosTextView = (TextView)view.findViewById(R.id.numPhotosTextView);
			momentLayout = (MomentLayout) view.findViewById(R.id.momentLayout);

			titleTextView.setText(moment.title);
			numPhotosTextView.setText(Integer.toString(moment.imagePaths.length));

			ViewTag tag = (ViewTag) view.getTag();

			momentLayout.setArrangement(moment.arrangement);

			// numPhotos must not exceed ViewTag.NUM_IMAGES (6) or the moment's path count, or the
			// arrays below are indexed out of range. A null fetch shows a spinner; the decode it
			// queues later triggers notifyDataSetChanged, and this loop then finds the bitmap in
			// the cache.
			final int numPhotos = moment.arrangement.numPhotos();
			for (int i = 0; i < numPhotos; ++i) {
				Bitmap bmp = mBitmapManager.fetch(moment.imagePaths[i]);
				if (bmp != null) {
					tag.progressBars[i].setVisibility(View.GONE);
					tag.imageViews[i].setVisibility(View.VISIBLE);
					tag.imageViews[i].setImageBitmap(bmp);
				}
				else {
					tag.progressBars[i].setVisibility(View.VISIBLE);
					tag.imageViews[i].setVisibility(View.GONE);
				}
			}

			// Asks momentLayout to lay out again after the arrangement and the child visibilities
			// change.
			momentLayout.requestLayout();

			return view;
		}

		private static enum ViewType {
			CREATE_EMPTY_ALBUM,
			MOMENT;

			/**
			 * Two, the number of constants above, as getViewTypeCount needs.
			 */
			public static final int count = ViewType.values().length;
		}

		/**
		 * Six image/spinner pairs built once per new row view and kept as its tag, so recycled
		 * rows reuse them instead of building new views.
		 */
		private static class ViewTag {
			public static final int NUM_IMAGES = 6;

			public final ImageView[] imageViews;
			public final ProgressBar[] progressBars;

			public ViewTag(Context context) {
				imageViews = new ImageView[NUM_IMAGES];
				progressBars = new ProgressBar[NUM_IMAGES];

				for (int i = 0; i < NUM_IMAGES; ++i) {
					imageViews[i] = new ImageView(context);
					progressBars[i] = new ProgressBar(context);

					imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
					progressBars[i].setIndeterminate(true);
				}
			}

			/**
			 * Children go in the order image0, bar0, image1, bar1, and so on, for all six pairs.
			 */
			public void addViewsTo(ViewGroup viewGroup) {
				for (int i = 0; i < NUM_IMAGES; ++i) {
					viewGroup.addView(imageViews[i]);
					viewGroup.addView(progressBars[i]);
				}
			}
		}
	}

	private static class BitmapManager {
		public BitmapManager(Context context) {
			int deviceWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
			int deviceHeightPixels = context.getResources().getDisplayMetrics().heightPixels;

			mBitmapCache = new BitmapCache(deviceWidthPixels, deviceHeightPixels);

			// 96 dp in pixels; at density 2.0 that is 192, the square each thumbnail is fitted
			// into.
			mBitmapSize = (int)(96 * context.getResources().getDisplayMetrics().density);
			mPhotoLoadQueue = new Stack<String>();
			// One thread, which ends when idle, so no manager keeps one for the life of the process
			ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			executor.allowCoreThreadTimeOut(true);
			mExecutorService = executor;
			// Bound to the looper of the constructing thread, the UI thread when built in
			// reportMomentsLoaded, so notifyDataSetChanged runs there.
			mHandler = new Handler();
		}

		/**
		 * Returns null on a miss. Repeated fetches of a path still decoding push it again, but
		 * loadNextPhoto checks the cache after popping, so the extra copies find it there and are
		 * not decoded again.
		 */
		public Bitmap fetch(String filePath) {
			final Bitmap bmp = mBitmapCache.get(filePath);
			if (bmp == null) {
				loadBitmap(filePath);
				return null;
			}
			else {
				return bmp;
			}
		}

		/**
		 * A stack makes the most recent request, usually for a row now on screen, decode first.
		 * Each push is paired with one submitted task that pops one path, so pushes and pops stay
		 * equal. The lock is needed because fetch pushes on the UI thread while the worker pops.
		 */
		private void loadBitmap(String photoPath) {
			synchronized (mPhotoLoadQueue) {
				mPhotoLoadQueue.push(photoPath);
			}

			mExecutorService.submit(new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					loadNextPhoto();
				}

			});
		}

		@SuppressWarnings("synthetic-access")
		private void loadNextPhoto() {
			String photoPath;
			synchronized (mPhotoLoadQueue) {
				if (mPhotoLoadQueue.size() == 0) {
					return;
				}

				photoPath = mPhotoLoadQueue.pop();
			}

			Bitmap bmp = mBitmapCache.get(photoPath);
			if (bmp == null) {
				BitmapUtils.ImageFileInfo imageInfo = BitmapUtils.getImageFileInfo(photoPath);

				BitmapUtils.Size newSize = BitmapUtils.boxFit(BitmapUtils.Size.FromImageFileInfo(imageInfo), mBitmapSize, mBitmapSize);

				bmp = BitmapUtils.loadScaledBitmap(photoPath, imageInfo, newSize);

				mBitmapCache.put(photoPath, bmp);
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Cost is counted in pixels, not bytes. Example: a 1080×1920 screen gives 9,331,200
		 * pixels, and at 36,864 pixels per 192×192 thumbnail that is about 253 thumbnails before
		 * the least recently used are evicted.
		 */
		private static class BitmapCache extends LruCache<String, Bitmap> {
			private static final float SCREEN_FULLS = 4.5f;

			public BitmapCache(int deviceWidthPixels, int deviceHeightPixels) {
				super((int)(deviceWidthPixels * deviceHeightPixels * SCREEN_FULLS));
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getWidth() * value.getHeight();
			}
		}

		public void setAdapter(BaseAdapter adapter) {
			mAdapter = adapter;
		}

		private final BitmapCache mBitmapCache;
		private final int mBitmapSize;
		private final Stack<String> mPhotoLoadQueue;
		private final ExecutorService mExecutorService;
		private final Handler mHandler;
		/**
		 * Read by the runnable posted from loadNextPhoto, so setAdapter must be called before the
		 * first fetch.
		 */
		private BaseAdapter mAdapter = null;
	}
}
