/*
 * Lets the user take a series of camera photos into temp files, shows them as a horizontal strip
 * of thumbnails with one selected image shown large, and returns their file paths and an album id
 * to the caller. Each capture writes to a new temp file whose URI is held in cameraImageUrl until
 * the camera result arrives. On success that URI is appended to imageUrls and a thumbnail view is
 * added to imageContainer, so the list and the container's children stay index-aligned.
 * selectedImageIndex points into both, and setSelectedImage moves it together with the highlight.
 * When no album id was supplied, Done opens an album chooser before finishing.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraImageChooserActivity extends SherlockActivity {

    private static final Logger LOG = LoggerFactory.getLogger(CameraImageChooserActivity.class.getSimpleName());

    /**
     * Request codes that onActivityResult uses to tell a camera capture from an album pick.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int ALBUM_REQUEST = 2;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in restoreState.
     */
    public static final String KEY_ALBUM_ID = "ALBUM_ID";
    public static final String KEY_IMAGE_INFO_ARRAY = "IMAGE_INFO_ARRAY";
    public static final String KEY_CURRENT_PHOTO_URI = "CURRENT_PHOTO_URI";
    public static final String KEY_SELECTED_IMAGE_INDEX = "SELECTED_IMAGE_INDEX";

    private DisplayImageOptions displayImageOptions;
    /**
     * -1 when the launching intent carried no album id; it decides the Done label and whether Done
     * opens the album chooser first.
     */
    private long albumId;
    /**
     * URI string of the temp file the camera is writing to; null again once a capture has been
     * accepted.
     */
    private String cameraImageUrl;
    /**
     * File URIs of accepted photos, kept in the same order as the thumbnail views in
     * imageContainer.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    private ImageView preview;
    private ProgressBar progressBar;
    private ImageButton removeButton;
    private LinearLayout imageContainer;
    private HorizontalScrollView horizontalScrollView;
    private ImageButton cameraButton;

    /**
     * Index of the highlighted thumbnail in both imageUrls and imageContainer, or -1 when none is
     * selected.
     */
    private int selectedImageIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_image_chooser);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_images));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Applies EXIF orientation so photos display the right way up, and shows a placeholder
        // while loading.
        displayImageOptions = new DisplayImageOptions.Builder().considerExifParams(true).showImageOnLoading(R.drawable.image_placeholder).build();

        preview = (ImageView) findViewById(R.id.preview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        removeButton = (ImageButton) findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // call deletes the selected photo's file, and onResult removes the view and the
                // list entry only if that delete succeeded, keeping the strip in step with the
                // files on disk.
                AsyncTask<Boolean> deleteTask = new BlockingAsyncTask<Boolean>(v.getContext(), getString(R.string.remove_image_progress_massage)) {

                    @Override
                    public Boolean call() throws Exception {
                        File file = new File(Uri.parse(imageUrls.get(selectedImageIndex)).getPath());
                        return file.delete();
                    }

                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            imageContainer.removeViewAt(selectedImageIndex);
                            imageUrls.remove(selectedImageIndex);
                            if (imageContainer.getChildCount() > 0) {
                                // Selects the previous thumbnail, or the new first one when the
                                // first was removed; e.g. removing index 0 of three leaves indices
                                // 0 and 1 and selects 0.
                                setSelectedImage(selectedImageIndex > 0 ? selectedImageIndex - 1 : 0);
                            } else {
                                // Removing the last photo leaves nothing to send, so the screen
                                // closes.
                                finish();
                            }
                        } else {
                            Toast.makeText(CameraImageChooserActivity.this, getString(R.string.remove_image_error_massage), Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                deleteTask.execute();
            }
        });

        imageContainer = (LinearLayout) findViewById(R.id.imageContainer);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);

        cameraButton = (ImageButton) findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        // A fresh start opens the camera straight away; a recreated activity rebuilds the strip
        // from saved state instead of taking a new photo.
        if (savedInstanceState == null) {
            albumId = getIntent().getLongExtra("album_id", -1);
            startCamera();
        } else {
            restoreState(savedInstanceState);
            // Reapplies the highlight and the preview, since the rebuilt thumbnail views start
            // without a highlight.
            setSelectedImage(selectedImageIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_ALBUM_ID, albumId);
        outState.putSerializable(KEY_IMAGE_INFO_ARRAY, imageUrls);
        outState.putInt(KEY_SELECTED_IMAGE_INDEX, selectedImageIndex);
        // Only present while a capture is pending, so the camera result can still find its file
        // after the activity is recreated.
        if (cameraImageUrl != null) {
            outState.putString(KEY_CURRENT_PHOTO_URI, cameraImageUrl);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        albumId = savedInstanceState.getLong(KEY_ALBUM_ID);
        cameraImageUrl = savedInstanceState.getString(KEY_CURRENT_PHOTO_URI);
        imageUrls = savedInstanceState.getStringArrayList(KEY_IMAGE_INFO_ARRAY);
        selectedImageIndex = savedInstanceState.getInt(KEY_SELECTED_IMAGE_INDEX);

        // Rebuilds one thumbnail per saved URI in order, keeping view indices aligned with
        // imageUrls.
        for (String imageUrl : imageUrls) {
            imageContainer.addView(createImageButton(imageUrl));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSherlock().getMenuInflater().inflate(R.menu.camera_image_chooser, menu);

        final MenuItem item = menu.findItem(R.id.action_done);

        // The Done item uses a custom action view, which consumes its own clicks, so they are
        // forwarded to onOptionsItemSelected by hand.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(item);
            }
        });

        TextView shareButtonView = (TextView)item.getActionView().findViewById(R.id.shareButton);
        shareButtonView.setText(albumId >= 0 ? R.string.share : R.string.select_album);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                // With photos present, a known album returns at once; otherwise the album chooser
                // is opened and finishing waits for its ALBUM_REQUEST result.
                if (!imageUrls.isEmpty()) {
                    if (albumId != -1) {
                        finishWithResult();
                    } else {
                        Intent intent = new Intent(CameraImageChooserActivity.this, AlbumChooserActivity.class);
                        startActivityForResult(intent, ALBUM_REQUEST);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.please_select_some_photos), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Appends to the list and the container together, then selects the new last
                    // thumbnail.
                    imageUrls.add(cameraImageUrl);
                    imageContainer.addView(createImageButton(cameraImageUrl));
                    // Cleared so a later state save does not record a capture that has already
                    // been accepted.
                    cameraImageUrl = null;
                    setSelectedImage(imageContainer.getChildCount() - 1);
                } else {
                    // The capture was cancelled or failed, so its temp file is deleted; with no
                    // earlier photos there is nothing to show and the screen closes.
                    new File(Uri.parse(cameraImageUrl).getPath()).delete();
                    if (imageUrls.isEmpty()) {
                        finish();
                    }
                }
                break;
            case ALBUM_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Takes the chosen album id before building the result.
                    albumId = data.getLongExtra("albumId", -1);
                    finishWithResult();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving discards every captured photo: after the user confirms, each file is deleted and
        // the caller gets RESULT_CANCELED; answering no keeps the user on this screen.
        new AlertDialog.Builder(CameraImageChooserActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage(getString(R.string.photo_uploading_cancellation_warning)).setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (String imageUrl : imageUrls) {
                    new File(Uri.parse(imageUrl).getPath()).delete();
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    private void startCamera() {
        try {
            // Creates a uniquely named camera*.jpg in the uploads directory so each capture has
            // its own file; the camera app writes the photo there through EXTRA_OUTPUT.
            File tempFile = File.createTempFile("camera", ".jpg", PhotoFilesManager.getInstance(getApplicationContext()).getUploadsDir());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Stored before launching so onActivityResult knows which file the result belongs to.
            cameraImageUrl = Uri.fromFile(tempFile).toString();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(cameraImageUrl));
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (IOException e) {
            LOG.error("Error occurred while taking photo", e);
            Toast.makeText(this, getString(R.string.camera_error_massage), Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("albumId", albumId);
        // Sends plain file paths, not URIs, under selected_images.
        resultIntent.putExtra("selected_images", getSelectedImages());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private View createImageButton(final String imageUrl) {
        // Inflated without a parent; the caller adds the returned root to imageContainer.
        final RelativeLayout root = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.image_button, null);
        ImageView button = (ImageView) root.findViewById(R.id.button);
        ImageLoader.getInstance().displayImage(imageUrl, button, displayImageOptions);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks the index up at click time rather than capturing it, because a removal
                // shifts the positions of later thumbnails.
                int index = imageContainer.indexOfChild(root);
                // Clicking the thumbnail that is already selected does nothing, so the preview is
                // not reloaded.
                if (index != selectedImageIndex) {
                    setSelectedImage(index);
                }
            }
        });
        return root;
    }

    private void setSelectedImage(int index) {
        // Clears the old highlight; the null check covers an old index that no longer has a view,
        // such as after the last thumbnail was removed.
        if (selectedImageIndex != -1) {
            RelativeLayout v = (RelativeLayout) imageContainer.getChildAt(selectedImageIndex);
            if (v != null) {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (index != -1) {
            final RelativeLayout v = (RelativeLayout) imageContainer.getChildAt(index);
            v.setBackgroundColor(Color.rgb(0xff, 0x50, 0x50));
            // Center the selected thumbnail in the strip once layout has run
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    // Scroll x is the thumbnail's centre minus half the strip width; e.g. left
                    // 400, right 600 and width 300 give 500 - 150 = 350.
                    horizontalScrollView.smoothScrollTo((v.getRight() + v.getLeft()) / 2 - horizontalScrollView.getWidth() / 2, 0);
                }
            });
            // Shows the progress bar when the full-size preview starts loading and hides it when
            // loading completes.
            ImageLoader.getInstance().displayImage(imageUrls.get(index), preview, displayImageOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        // Assigned last so the code above can still find the previous highlight.
        selectedImageIndex = index;
    }

    private String[] getSelectedImages() {
        List<String> selectedImages = new ArrayList<String>();
        for (String imageUrl : imageUrls) {
            selectedImages.add(Uri.parse(imageUrl).getPath());
        }
        return selectedImages.toArray(new String[selectedImages.size()]);
    }

}
