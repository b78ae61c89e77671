/*
 * Shows a grid of images for multi-selection and returns the chosen paths to the caller. onCreate
 * picks the image source from the launching intent's extras: either a gallery album looked up by
 * bucket id, or a list of snapped photo paths wrapped as images. Both kinds go to
 * GalleryImagesGridViewAdapter, which holds the per-image checked state. A counter button in the
 * action bar shows how many items are checked and opens a popup whose one button alternates
 * between select all and unselect all. Checked state and any open preview path survive recreation
 * through the saved instance bundle.
 */
package com.midafen.midafen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.IOException;
import java.util.ArrayList;

public class GalleryImagesActivity extends SherlockActivity {

	/**
	 * Id given to the done item in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_ID_DONE = 1;

	/**
	 * Intent extra key; a string array under it switches the activity to camera mode instead of
	 * loading an album.
	 */
	public static final String SNAPPED_PHOTO_FILENAMES = "com.midafen.midafen.SNAPPED_PHOTO_FILENAMES";

	private StickyGridHeadersGridView galleryImagesGridView;
	private GalleryImagesGridViewAdapter adapter;
	private ArrayList<ContentProviderManager.Image> images = new ArrayList<ContentProviderManager.Image>();
	public static final int TYPE_GALLERY_IMAGES = 1;
	public static final int TYPE_CAMERA_IMAGES = 2;
	/**
	 * Set only when the intent carries extras; otherwise it stays 0, which matches neither type
	 * constant, and is passed to the adapter unchanged.
	 */
	private int type;
	private Button selectedButton;
	/**
	 * True means the popup button's next tap selects everything; the counter button's click
	 * handler reconciles it with the adapter before showing the popup.
	 */
	private boolean isSelectAll = true;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery_images);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.select_images));

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.selected_photos_number);
		selectedButton = (Button) getSupportActionBar().getCustomView()
				.findViewById(R.id.selectedNumberTextView);

		final PopupWindow popupWindow = new PopupWindow(this);

		// The holo frame background is applied only on Honeycomb and later; older versions keep
		// the popup's default background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					android.R.drawable.dialog_holo_light_frame));
		}

		popupWindow.setFocusable(true);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		final Button selectAllButton = new Button(this);
		selectAllButton.setTextColor(getResources().getColor(
				android.R.color.black));
		selectAllButton.setTextSize(18);
		selectAllButton.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
		selectAllButton
				.setBackgroundResource(R.drawable.counter_dropdownmenu_background);
		selectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(v
						.getContext(), android.R.anim.fade_in);
				// A 10 ms fade is a brief touch flash before the popup is dismissed.
				animation.setDuration(10);
				v.startAnimation(animation);

				popupWindow.dismiss();
				// The flag flips after each action, so repeated taps alternate between checking
				// and clearing every image.
				if (isSelectAll) {
					adapter.selectAll();
					isSelectAll = false;
				} else {
					adapter.unselectAll();
					isSelectAll = true;
				}
				refreshSelectedNumber();
				adapter.reloadSections();
				adapter.notifyDataSetChanged();
			}
		});

		popupWindow.setContentView(selectAllButton);

		selectedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is decided each time the popup opens: if every item is checked it
				// offers unselect all whatever the flag says, and a false flag with an empty
				// checkbox list is reset to select all.
				if (adapter.areAllSelected()) {
					selectAllButton.setText(getString(R.string.unselect_all));
					isSelectAll = false;
				} else if (isSelectAll) {
					selectAllButton.setText(getString(R.string.select_all));
				} else {
					if (adapter.getCheckBoxes().size() == 0) {
						isSelectAll = true;
						selectAllButton.setText(getString(R.string.select_all));
					} else {
						selectAllButton
								.setText(getString(R.string.unselect_all));
					}
				}
				// Shows the popup below the counter button, shifted 15 pixels left and 12 pixels
				// up.
				popupWindow.showAsDropDown(v, -15, -12);
			}
		});
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// No snapped filenames means gallery mode; getLong returns 0 if bucketId is missing.
			if (bundle.getStringArray(SNAPPED_PHOTO_FILENAMES) == null) {
				images = ContentProviderManager.getGalleryAlbum(this,
						bundle.getLong("bucketId"));
				type = TYPE_GALLERY_IMAGES;
			} else {
				type = TYPE_CAMERA_IMAGES;
				for (String path : bundle
						.getStringArray(SNAPPED_PHOTO_FILENAMES)) {
					// Each path becomes an Image built with 0 and -1 beside it, keeping the
					// array's order.
					images.add(new ContentProviderManager.Image(0, path, -1));
				}
			}
		}

		adapter = new GalleryImagesGridViewAdapter(this, images, type);
		galleryImagesGridView = (StickyGridHeadersGridView) findViewById(R.id.galleryImagesSGHGridView);
		galleryImagesGridView.setAdapter(adapter);
		// Runs only after the adapter exists, because refreshSelectedNumber reads its checkbox
		// list.
		refreshSelectedNumber();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate has built the adapter, so the saved checked states replace the fresh
		// ones.
		adapter.setCheckBoxes(savedInstanceState.getBooleanArray("checkBoxes"));
		adapter.reloadSections();
		adapter.notifyDataSetChanged();
		galleryImagesGridView.invalidate();

		// A saved lastPath means a preview dialog was open, so it is reopened; for camera images
		// the EXIF orientation rotates the matrix by 90, 180 or 270 degrees, while any other value
		// or a read failure leaves it unrotated.
		if (savedInstanceState.getString("lastPath") != null) {
			Matrix matrix = new Matrix();
			if (type == TYPE_CAMERA_IMAGES) {
				try {
					ExifInterface ei = new ExifInterface(
							savedInstanceState.getString("lastPath"));
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						matrix.postRotate(90);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						matrix.postRotate(180);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						matrix.postRotate(270);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			adapter.showPreviewDialog(
					savedInstanceState.getString("lastPath"), matrix);
		}
		refreshSelectedNumber();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Copies the adapter's list into a primitive array, the form putBooleanArray accepts.
		boolean[] checkBoxes = new boolean[adapter.getCheckBoxes().size()];
		for (int i = 0, length = adapter.getCheckBoxes().size(); i < length; i++) {
			checkBoxes[i] = adapter.getCheckBoxes().get(i);
		}
		savedInstanceState.putBooleanArray("checkBoxes", checkBoxes);
		savedInstanceState.putInt("type", adapter.getType());
		// lastPath is stored only while the preview is visible; its presence is what
		// onRestoreInstanceState tests.
		if (adapter.isShowingPreviewDialog()) {
			savedInstanceState.putString("lastPath",
					adapter.getLastPathShowedInDialog());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ITEM_ID_DONE, 0, getString(R.string.done))
				.setIcon(R.drawable.ic_check)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_ID_DONE:
			String[] selectedImages = adapter.getSelectedImagePaths();
			// An empty selection keeps the activity open with a short toast instead of returning
			// an empty result.
			if (selectedImages.length == 0) {
				Toast.makeText(this,
						getString(R.string.please_select_some_photos), Toast.LENGTH_SHORT)
						.show();
				break;
			}

			final Intent resultData = new Intent();
			// The caller reads the chosen paths under the "selected_images" key.
			resultData.putExtra("selected_images", selectedImages);

			setResult(Activity.RESULT_OK, resultData);

			finish();

			break;
		case android.R.id.home:
			finish();
			break;
		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts the true entries in the adapter's checkbox list; for states true, false, true the
	 * button shows "2". Invalidating the options menu afterwards makes it be rebuilt.
	 */
	public void refreshSelectedNumber() {
		int counter = 0;
		for (int i = 0, length = adapter.getCheckBoxes().size(); i < length; i++) {
			if (adapter.getCheckBoxes().get(i)) {
				counter++;
			}
		}

		selectedButton.setText(counter + "");

		supportInvalidateOptionsMenu();
	}
}
