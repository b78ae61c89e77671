/*
 * Checks the viewer's save action from end to end. A one-photo album is opened from its grid, and
 * the viewer is started with the intent that the grid click recorded. Once the full-size photo
 * file has been downloaded into the app's photo cache, the options-menu save item is fired. The
 * test then expects a toast, one copy of the same bytes in the public Pictures folder's "Glance"
 * directory, and that copy's path handed to the media scanner.
 */
package com.midafen.midafen;

import android.os.Environment;
import android.view.Window;

import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.MidaFenAPI;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoSaveTest extends ServerTest {
    // PhotoFullscreenActivity's private menu id
    private static final int SAVE_ITEM = 3;

    @Test
    public void theViewedPhotoIsSavedToTheGallery() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550161");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Snow").getId();
        TestSupport.addPhotos(api, albumId, 1);
        final String photoId = api.getAlbumContents(albumId).getPhotos().get(0).getServerPhoto().getId();

        AlbumActivity album = TestSupport.openAlbum(albumId);
        final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) album.findViewById(R.id.gridview);
        // A one-element array, so the anonymous Callable can write the position it finds. A value
        // of -1 means no photo cell has appeared yet.
        final int[] photoPosition = { -1 };
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The loop keeps the last photo position, and with one photo that is the only one.
                // Cells that are not AlbumPhoto are passed over by the instanceof check.
                for (int position = 0; position < grid.getAdapter().getCount(); position++) {
                    if (grid.getAdapter().getItem(position) instanceof AlbumPhoto) {
                        photoPosition[0] = position;
                    }
                }
                return photoPosition[0] != -1;
            }
        });
        grid.performItemClick(null, photoPosition[0], grid.getAdapter().getItemId(photoPosition[0]));
        PhotoFullscreenActivity viewer = Robolectric.buildActivity(PhotoFullscreenActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();

        PhotoFilesManager photoFiles = PhotoFilesManager.getInstance(app);
        // The path joins the cache directory string directly to the photo id and the display
        // size's extension. Saving before this file exists would leave nothing to copy.
        final File shown = new File(photoFiles.getPhotoFilesDir() + photoId + photoFiles.DeviceDisplayPhotoSize.getFullExtension());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.exists();
            }
        });
        viewer.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, SAVE_ITEM, 0);
        // The save's toast is posted to the main looper, so the looper is run before the toast's
        // text is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Photo Saved in Gallery", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Glance").listFiles();
        assertEquals(1, saved.length);
        // A byte-for-byte match shows the cached file is copied, not re-encoded.
        assertArrayEquals(Files.readAllBytes(shown.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }
}
