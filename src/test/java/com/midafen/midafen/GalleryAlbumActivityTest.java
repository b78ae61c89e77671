/*
 * Checks the folder picker over a fake media store. Images are grouped into one grid cell per
 * bucket. Tapping a cell starts the image picker for that bucket and waits for its result. That
 * result decides whether the folder screen stays open, or finishes and passes the selection back
 * unchanged. openFolder is called once per round because each receiveResult needs its own freshly
 * recorded start.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryAlbumActivityTest {

    @Test
    public void passesTheImagesChosenInAFolderBack() throws Exception {
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        TestSupport.MediaStoreImages.install();
        // Two images share bucket 42 and one sits in bucket 7, so the grid should hold two cells.
        // The Trip images are the newer ones, and Trip is expected at position 0.
        TestSupport.MediaStoreImages.addImage(new File(pictures, "Trip/a.jpg"), 42, "Trip", 1400000000000L);
        TestSupport.MediaStoreImages.addImage(new File(pictures, "Trip/b.jpg"), 42, "Trip", 1400000100000L);
        TestSupport.MediaStoreImages.addImage(new File(pictures, "Screenshots/c.jpg"), 7, "Screenshots", 1300000000000L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryAlbumActivity.class);
        GalleryAlbumActivity activity = Robolectric.buildActivity(GalleryAlbumActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.galleryAlbumsGridView);
        assertEquals(2, grid.getCount());
        assertEquals("Trip", ((ContentProviderManager.Bucket) grid.getItemAtPosition(0)).getBucketName());

        Intent images = openFolder(activity, grid);
        // A cancelled pick must leave the folder screen open so another folder can be chosen.
        shadowOf(activity).receiveResult(images, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        images = openFolder(activity, grid);
        String[] chosen = { new File(pictures, "Trip/b.jpg").getPath() };
        // The chosen path goes in under "selected_images" and must come back under the same key,
        // as it was.
        shadowOf(activity).receiveResult(images, Activity.RESULT_OK, new Intent().putExtra("selected_images", chosen));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(chosen, shadowOf(activity).getResultIntent().getStringArrayExtra("selected_images"));
        assertTrue(activity.isFinishing());
    }

    private static Intent openFolder(GalleryAlbumActivity activity, GridView grid) {
        // getNextStartedActivityForResult consumes the recorded start, so every round needs a
        // fresh click. Cell 0 is the Trip bucket, and its bucketId extra is compared as the Long
        // 42L, so it must have been put as a long and not an int.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent images = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GalleryImagesActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(42L, images.getExtras().get("bucketId"));
        return images;
    }
}
