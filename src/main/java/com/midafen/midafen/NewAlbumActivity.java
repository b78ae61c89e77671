/*
 * Shows the device's photo moments plus a create-empty-album option, and returns the user's choice
 * to the caller. Tapping a moment returns its title as the album name together with its image
 * paths. The empty-album option asks for a name in a dialog and returns it with an empty path
 * array. Both routes go through finishWithResult, so the result always has the same two extras.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lets the user start a new album from a moment of device photos, or an empty one with a typed
 * name. The result carries the album name and the photo paths (empty for an empty album).
 */
public class NewAlbumActivity extends SherlockActivity implements DeviceMomentsView.DeviceMomentsListener {
    /**
     * Keys for the two result extras; the photo paths key carries the result even though its name
     * starts with EXTRA.
     */
    public static final String RESULT_EXTRA_ALBUM_NAME = "com.midafen.midafen.NewAlbumActivity.RESULT_EXTRA_ALBUM_NAME";
    public static final String EXTRA_SELECTED_PHOTO_PATHS_ARRAY = "com.midafen.midafen.NewAlbumActivity.EXTRA_SELECTED_PHOTO_PATHS_ARRAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_album);

        DeviceMomentsView deviceMomentsView = (DeviceMomentsView) findViewById(R.id.deviceMomentsView);
        // Turns on the create-empty option so that onCreateEmptyAlbumClicked can fire.
        deviceMomentsView.setWithCreateEmptyAlbum(true);
        deviceMomentsView.setDeviceMomentsListener(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.new_album));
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

    @Override
    public void onDeviceMomentClicked(String title, String[] deviceImagePaths) {
        // The moment's title is used unchanged as the album name.
        finishWithResult(title, deviceImagePaths);
    }

    @Override
    public void onCreateEmptyAlbumClicked() {
        // The EditText is final so the button handler can read its text when the button is
        // pressed.
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_album)
                .setMessage(R.string.name_the_album)
                .setView(input)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is not trimmed, so a name of only spaces passes the check
                        // below.
                        String albumName = input.getText().toString();
                        // An empty name creates nothing; the dialog just closes.
                        if (albumName.length() > 0) {
                            // An empty array rather than null, so the caller can read the paths
                            // extra the same way for both routes.
                            finishWithResult(albumName, new String[0]);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void finishWithResult(String albumName, String[] photoPaths) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_EXTRA_ALBUM_NAME, albumName);
        // setResult comes before finish, so the caller receives RESULT_OK with both extras.
        resultIntent.putExtra(EXTRA_SELECTED_PHOTO_PATHS_ARRAY, photoPaths);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
