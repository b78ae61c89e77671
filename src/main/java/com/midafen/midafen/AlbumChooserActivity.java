/*
 * Lets the user pick an album from an AlbumListFragment and returns its id to the caller. The
 * fragment reports clicks through onAlbumClick. An existing album must be confirmed in a dialog
 * before the activity finishes with RESULT_OK and an albumId extra, while a new album is returned
 * at once. The activity also holds the pull-to-refresh attacher that its fragments obtain through
 * getPullToRefreshAttacher.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.midafen.shotvibelib.AlbumBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class AlbumChooserActivity extends SherlockFragmentActivity implements HasPullToRefreshAttacher, AlbumListFragment.AlbumListFragmentListener {
    private static final Logger LOG = LoggerFactory.getLogger(AlbumChooserActivity.class.getSimpleName());

    private PullToRefreshAttacher pullToRefreshAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_chooser);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_album_chooser));

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Created here, so getPullToRefreshAttacher returns null if it is called before onCreate.
        pullToRefreshAttacher = PullToRefreshAttacher.get(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSherlock().getMenuInflater().inflate(R.menu.album_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch(item.getItemId()) {
            // The up button closes the screen without calling setResult, so the caller receives
            // the default cancelled result.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The caller reads the chosen album from the albumId extra.
     */
    private void finishWithResult(AlbumBase album) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("albumId", album.getId());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return pullToRefreshAttacher;
    }

    @Override
    public void onAlbumClick(final AlbumBase album, boolean newAlbum) {
        LOG.debug("Select album " + album.getName());

        if (!newAlbum) {
            // Cancelling the dialog keeps the activity open for another choice.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmation)
                    .setMessage(getString(R.string.photo_uploading_confirmation, album.getName()))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(album);
                        }

                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            finishWithResult(album);
        }
    }
}
