/*
 * Builds the pages of a full-screen photo pager that appears to loop, and draws each photo from
 * its current loading state. getCount reports the entry list repeated LOOPS_COUNT times, and
 * instantiateItem maps a page back to an entry with a modulo. instantiateItem stores the
 * AlbumPhoto as the PhotoView's tag, so DisplayAlbumPhoto can rebuild the picture from the item
 * view alone. Tapping a photo toggles the caption panel, the action bar and the title, then
 * re-centres the image. destroyItem calls ReleaseAlbumPhoto to clear the view's tag and image
 * before the pager drops the page.
 */
package com.midafen.midafen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.midafen.shotvibelib.AlbumPhoto;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoFullscreenViewPagerAdapter extends PagerAdapter {

	// The entries are repeated this many times so that paging appears endless
	public static final int LOOPS_COUNT = 50;
	private final PhotoFullscreenActivity mActivity;
	private final LayoutInflater inflater;
	private final LinearLayout hidingPanel;
	private final ActionBar actionBar;

	public PhotoFullscreenViewPagerAdapter(PhotoFullscreenActivity activity, LinearLayout hidingPanel, ActionBar actionBar) {
		mActivity = activity;
		inflater = LayoutInflater.from(activity);
		this.hidingPanel = hidingPanel;
		this.actionBar = actionBar;
	}

	@Override
	public final int getCount() {
		// With no entries there is no page to show.
		if (mActivity.getEntries() == null || mActivity.getEntries().size() <= 0) {
			return 0;
		}

		// With 3 entries this returns 150 pages. Page 149 then maps to entry 149 % 3 = 2 in
		// instantiateItem.
		return mActivity.getEntries().size() * LOOPS_COUNT;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public final View instantiateItem(ViewGroup collection, final int relativePosition) {
		// Only called when getCount is above zero, so the entry list is non-empty here and the
		// modulo cannot divide by zero.
		final int position = relativePosition % mActivity.getEntries().size();
		final View view = inflater.inflate(R.layout.photo_fullscreen_viewpager_item, null);

		final PhotoView photoImageView = (PhotoView)view.findViewById(R.id.photoView);
		photoImageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				float scale = photoImageView.getScale();
				RectF rect = photoImageView.getDisplayRect();

				float scaleToApply;
				float xOffset;
				float yOffset;

				// Clamps the current zoom to the range from 1 to getMaxScale. A zoom of 0.8
				// becomes 1, and one above the maximum becomes the maximum.
				if (scale > photoImageView.getMaxScale()) {
					scaleToApply = photoImageView.getMaxScale();
				} else if (scale < 1f) {
					scaleToApply = 1f;
				} else {
					scaleToApply = scale;
				}

				// A GONE panel means the chrome is hidden, so the tap shows it. The caption is
				// refreshed for this page first, so it is current when the panel fades in.
				if (hidingPanel.getVisibility() == View.GONE) {
					mActivity.updatePhotoCaption(position);

					hidingPanel.setVisibility(View.VISIBLE);
					hidingPanel.startAnimation(AnimationUtils.loadAnimation(mActivity,
							R.anim.fade_in));

					actionBar.show();
                    mActivity.showTitle();
				} else {
					hidingPanel.setVisibility(View.GONE);
					hidingPanel
							.startAnimation(AnimationUtils.loadAnimation(mActivity,
									R.anim.fade_out));

					actionBar.hide();
					mActivity.hideTitle();
				}

				// -rect.right + rect.width() + rect.left cancels to zero, so this is -left / scale
				// + parentWidth / scale / 2. For left = -100, scale = 2 and parent width 1080,
				// that gives 50 + 270 = 320.
				xOffset = ((-rect.left / scaleToApply) +
						(((View) photoImageView.getParent()).getWidth() -
								rect.right + rect.width() + rect.left) / scaleToApply / 2);

				yOffset = ((-rect.top / scaleToApply) +

						((((View) photoImageView.getParent())
								.getHeight() - rect.bottom + rect
								.height() + rect.top) / scaleToApply / 2));

				photoImageView.setScale(scaleToApply, xOffset, yOffset, true);
			}
		});

		AlbumPhoto photo = mActivity.getEntries().get(position);
		// DisplayAlbumPhoto reads the AlbumPhoto back from this tag, so the tag must be set before
		// that call.
		photoImageView.setTag(photo);
		if (photo.getServerPhoto() != null) {
			// The item view's tag holds the server photo id, or stays unset for a photo that has
			// no server copy. ReleaseAlbumPhoto clears it again.
			view.setTag(photo.getServerPhoto().getId());
		}

		PhotoFullscreenViewPagerAdapter.DisplayAlbumPhoto(view);

		collection.addView(view);

		return view;
	}

	@Override
	public final void destroyItem(View collection, int position, Object view) {
		PhotoFullscreenViewPagerAdapter.ReleaseAlbumPhoto((View) view);

		((ViewPager)collection).removeView((View)view);
	}

	@Override
	public final void startUpdate(View container) {
	}

	@Override
	public final void finishUpdate(View container) {
	}

	@Override
	public final void restoreState(Parcelable state, ClassLoader loader) {
	}

	/**
	 * No pager state is kept, so after a restore the pages are rebuilt from the activity's
	 * entries.
	 */
	@Override
	public final Parcelable saveState() {
		return null;
	}

	/**
	 * Works only from the tags set in instantiateItem, so it can redraw any item view that
	 * instantiateItem built.
	 */
	public static void DisplayAlbumPhoto(View viewItem) {
		PhotoView photoImageView = (PhotoView)viewItem.findViewById(R.id.photoView);

		AlbumPhoto albumPhoto = (AlbumPhoto)photoImageView.getTag();

		ProgressBar spinningWheel = (ProgressBar)viewItem.findViewById(R.id.spinningWheel);
		ProgressBar progressBar = (ProgressBar)viewItem.findViewById(R.id.progressBar);

		if (albumPhoto.getServerPhoto() != null) {
			PhotoFilesManager photoFilesManager = PhotoFilesManager.getInstance(photoImageView.getContext());

			PhotoFilesManager.PhotoBitmap pbmp = photoFilesManager.getPhotoBitmap(new PhotoFilesManager.PhotoRequest(
					albumPhoto.getServerPhoto().getId(),
					albumPhoto.getServerPhoto().getUrl(),
					photoFilesManager.DeviceDisplayPhotoSize,
					PhotoFilesManager.PhotoRequest.NeededStage.LOAD_BITMAP,
					PhotoFilesManager.PhotoRequest.Priority.HIGH));

			// Only a LOADED bitmap is shown at full quality with both indicators hidden. Every
			// other state falls back to the low-quality copy or a placeholder.
			if (pbmp.getState() == PhotoFilesManager.PhotoBitmap.State.LOADED) {
				spinningWheel.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);

				photoImageView.setImageBitmap(pbmp.getBmp());
			} else {
				Bitmap lowresBmp = pbmp.getLowQualityBmp();

				if (lowresBmp != null) {
					// While the full photo is queued or downloading, the preview is covered with
					// black at alpha 196 of 255 so it reads as pending. In other states it is
					// shown plainly.
					if (pbmp.getState() == PhotoFilesManager.PhotoBitmap.State.QUEUED_FOR_DOWNLOAD || pbmp.getState() == PhotoFilesManager.PhotoBitmap.State.DOWNLOADING) {
						BitmapDrawable lowresBmpDraw = new BitmapDrawable(Resources.getSystem(), lowresBmp);
						ColorDrawable cd = new ColorDrawable(Color.BLACK);
						cd.setAlpha(196);

						Drawable[] layers = new Drawable[2];
						layers[0] = lowresBmpDraw;
						layers[1] = cd;

						LayerDrawable layerDrawable = new LayerDrawable(layers);

						photoImageView.setImageDrawable(layerDrawable);
					} else {
						photoImageView.setImageBitmap(lowresBmp);
					}
				} else {
					// With no low-quality copy available, the system gallery icon stands in for
					// the photo.
					photoImageView.setImageResource(android.R.drawable.ic_menu_gallery);
				}

				// Queued shows the indeterminate wheel, downloading shows the progress bar with
				// its value, and loading hides both. Any other state leaves both indicators as
				// they were.
				switch(pbmp.getState()) {
				case QUEUED_FOR_DOWNLOAD:
					spinningWheel.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					break;

				case DOWNLOADING:
					spinningWheel.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(pbmp.getDownloadProgress());
					break;

				case LOADING:
					spinningWheel.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		} else {
			// Without a server photo, no indicator is shown and the image is left empty.
			spinningWheel.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);

			albumPhoto.getUploadingPhoto();

			photoImageView.setImageDrawable(null);
		}
	}

	public static void ReleaseAlbumPhoto(View viewItem) {
		viewItem.setTag(null);
		PhotoView photoView = (PhotoView) viewItem
				.findViewById(R.id.photoView);

		photoView.setImageDrawable(null);
	}
}
