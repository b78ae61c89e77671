/*
 * Receives images shared from other apps: the single or multiple image stream in the launching
 * intent is saved as URIs, then an album chooser is opened for a result. When the chooser returns
 * OK, the URIs are queued for upload to the chosen album, and that album is opened with its parent
 * stack. Otherwise the activity finishes. mPhotoUris must be set before the chooser returns, since
 * the upload reads it.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.PhotoUploadRequest;

import java.util.ArrayList;

public class IncomingShareActivity extends Activity {

    private static final int REQUEST_CODE_ALBUM_CHOOSE = 1;

    /**
     * Set by a share handler before the chooser opens; null if neither handler found a stream.
     */
    private Uri[] mPhotoUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Figure out what to do based on the intent type
        if ((action != null) && (type != null)) {
            // Any other action, or a non-image type, opens nothing.
            if (action.equals(Intent.ACTION_SEND)) {
                if (type.startsWith("image/")) {
                    handleSendImage(intent); // Handle single image being sent
                }
            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                if (type.startsWith("image/")) {
                    handleSendMultipleImages(intent); // Handle multiple images
                                                      // being sent
                }
            }
        }
    }

    private void handleSendImage(Intent intent) {
        // Without EXTRA_STREAM, mPhotoUris stays null and the chooser is not opened.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            mPhotoUris = new Uri[]{imageUri};
            navigateChooseAlbum();
        }
    }

    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // Copies in list order; an empty list still opens the chooser with zero photos.
            Uri[] uris = new Uri[imageUris.size()];
            int i = 0;
            for (Uri imageUri : imageUris) {
                uris[i] = imageUri;
                i++;
            }

            mPhotoUris = uris;
            navigateChooseAlbum();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ALBUM_CHOOSE:
                if (resultCode == RESULT_OK) {
                    // -1 when the chooser returns no albumId extra.
                    long albumId = data.getLongExtra("albumId", -1);
                    // Uploads are queued first, then the album is opened and this activity is
                    // finished.
                    uploadPhotos(albumId);
                    navigateToAlbum(albumId);
                } else {
                    // Nothing to show without an album
                    finish();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadPhotos(long albumId) {
        // Relies on mPhotoUris set by the handler that opened the chooser.
        UsageAnalytics.track("Incoming Share Photos Added", "num_photos", mPhotoUris.length);

        AlbumManager albumManager = ((MidaFenApplication) getApplication()).getAlbumManager();

        ArrayList<PhotoUploadRequest> photoUploadRequests = new ArrayList<PhotoUploadRequest>();
        for (Uri imageUri : mPhotoUris) {
            // One request per shared URI, built with the application context.
            photoUploadRequests.add(new ContentUriPhotoUploadRequest(getApplicationContext(),
                    imageUri));
        }

        albumManager.uploadPhotos(albumId, photoUploadRequests);
    }

    private void navigateToAlbum(long albumId) {
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("com.midafen.midafen.ALBUM_ID", albumId);
        // Builds the album's parent stack under it, so Back leads to its parent rather than to the
        // sharing app.
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
        finish();
    }

    private void navigateChooseAlbum() {
        UsageAnalytics.track("Incoming Share Opened", "num_photos", mPhotoUris.length);

        Intent intent = new Intent(this, AlbumChooserActivity.class);
        // The result comes back to onActivityResult under REQUEST_CODE_ALBUM_CHOOSE.
        startActivityForResult(intent, REQUEST_CODE_ALBUM_CHOOSE);
    }
}
