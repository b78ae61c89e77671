/*
 * Lets the user pick a gallery album from a grid, then opens GalleryImagesActivity for that
 * album's bucket and waits for its result. A confirmed pick is passed on to this activity's own
 * caller as the "selected_images" string array, and this screen then closes. A cancel from the
 * images screen keeps the grid open. mBuckets is loaded once in onCreate and feeds both the
 * adapter and the click handler, so a grid position indexes it directly.
 */
package com.midafen.midafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Grid of the device's gallery albums. Tapping one opens its images; the images chosen there are
 * passed back to the caller as "selected_images".
 */
public class GalleryAlbumActivity extends SherlockActivity {
    /**
     * The only request this activity starts; a result with any other code is passed to the
     * superclass.
     */
    private static final int REQUEST_CODE_GALLERY_IMAGES = 0;

    private ArrayList<ContentProviderManager.Bucket> mBuckets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_album);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_album));

        // Loaded on the UI thread during onCreate, so the grid shows the albums as they were when
        // the screen opened.
        mBuckets = ContentProviderManager.getGalleryAlbums(this);

        GridView gridView = (GridView) findViewById(R.id.galleryAlbumsGridView);
        gridView.setAdapter(new GalleryAlbumsGridViewAdapter(this, mBuckets));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the same list the adapter was given, so the clicked position picks the
                // album that was tapped.
                ContentProviderManager.Bucket bucket = mBuckets.get(position);

                Intent intent = new Intent(GalleryAlbumActivity.this, GalleryImagesActivity.class);
                // Must be a long: GalleryImagesActivity reads it with Bundle.getLong.
                intent.putExtra("bucketId", bucket.getBucketId());
                startActivityForResult(intent, REQUEST_CODE_GALLERY_IMAGES);
            }
        });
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_GALLERY_IMAGES) {
            // A cancel from the images screen leaves this grid open for another pick.
            if (resultCode == RESULT_OK) {
                Intent resultIntent = new Intent();
                // The array is copied across under the same key, so the caller reads exactly what
                // GalleryImagesActivity returned.
                resultIntent.putExtra("selected_images", data.getStringArrayExtra("selected_images"));
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
