/*
 * A screen that shows the current avatar and chooses a new one in three steps. onChooseAvatarClick
 * asks another app for an image, onActivityResult only records the returned Uri, and onResume
 * starts UploadAvatarTask. The task copies and uploads the image off the UI, then finishes the
 * screen with RESULT_OK. mPickedImageUri is the only state carried between these steps.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.MidaFenAPI;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the user's current avatar and lets the user pick a new one from the device. The picked
 * image is copied into the uploads folder and uploaded; RESULT_OK tells the caller to reload.
 */
public class ProfileAvatarActivity extends SherlockFragmentActivity {
    /**
     * Matches the picker's reply to this request in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;

    /**
     * Holds a picked image between onActivityResult and the next onResume; null means no upload is
     * waiting.
     */
    private Uri mPickedImageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_avatar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile_avatar));

        // A null URL leaves the image empty.
        String avatarUrl = getIntent().getStringExtra("avatarUrl");
        ImageView avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        ImageLoader.getInstance().displayImage(avatarUrl, avatarImageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishing without a result gives the caller RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onChooseAvatarClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Any app that can return an image may answer, so the result is a content Uri rather than
        // a file path.
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The upload starts in onResume, once fragments may be added again.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // A cancelled or empty pick leaves the field null, so onResume starts nothing.
            mPickedImageUri = data.getData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPickedImageUri != null) {
            MidaFenApplication app = (MidaFenApplication) getApplication();
            MidaFenAPI midaFenAPI = app.getAlbumManager().getMidaFenAPI();
            long userId = UserSettings.getAuthData(this).getUserId();

            File uploadsDir = PhotoFilesManager.getInstance(this).getUploadsDir();
            // The timestamp gives each attempt its own file name, so a new copy never overwrites
            // one still being uploaded.
            File avatarFile = new File(uploadsDir, "avatar_" + System.currentTimeMillis() + ".jpg");

            // The task is a static class that receives the application's ContentResolver, so it
            // holds no reference to this activity.
            MidaFenAPITask.runTask(this, new UploadAvatarTask(getApplicationContext().getContentResolver(), midaFenAPI, userId, mPickedImageUri, avatarFile));

            // Cleared at once, so a later resume, such as returning from another screen, doesn't
            // upload the same image again.
            mPickedImageUri = null;
        }
    }

    /**
     * Copies the picked image to a file and uploads it as the avatar; the result is the new
     * avatar URL. The copy is deleted afterwards.
     */
    private static class UploadAvatarTask implements MidaFenAPITask.TaskDescription<String> {
        private final ContentResolver mContentResolver;
        private final MidaFenAPI mMidaFenAPI;
        private final long mUserId;
        private final Uri mImageUri;
        private final File mAvatarFile;

        public UploadAvatarTask(ContentResolver contentResolver, MidaFenAPI midaFenAPI, long userId, Uri imageUri, File avatarFile) {
            mContentResolver = contentResolver;
            mMidaFenAPI = midaFenAPI;
            mUserId = userId;
            mImageUri = imageUri;
            mAvatarFile = avatarFile;
        }

        @Override
        public String run() throws APIException {
            try {
                copyToFile(mContentResolver.openInputStream(mImageUri), mAvatarFile);
            } catch (IOException e) {
                // Removes a partial copy before reporting the failure.
                mAvatarFile.delete();
                // Wraps the read failure so it leaves through run's only checked exception type.
                throw new APIException("Error reading the chosen image", 0, "NONE", null, null, null, e);
            }

            try {
                return mMidaFenAPI.uploadUserAvatar(mUserId, mAvatarFile.getPath());
            } finally {
                // The copy is deleted whether the upload returns or throws.
                mAvatarFile.delete();
            }
        }

        @Override
        public void onTaskComplete(FragmentActivity owningActivity, String result) {
            // RESULT_OK is the caller's signal that the avatar changed.
            owningActivity.setResult(Activity.RESULT_OK);
            owningActivity.finish();
        }

        /**
         * openInputStream may return null, which becomes an IOException here. Both streams are
         * closed in every case: out even if a write fails, and in even if the output file can't be
         * opened.
         */
        private static void copyToFile(InputStream in, File file) throws IOException {
            if (in == null) {
                throw new IOException("No content for the chosen image");
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }
}
