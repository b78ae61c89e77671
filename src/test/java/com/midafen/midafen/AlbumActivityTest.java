/*
 * Checks the album screen's photo grid against a test server. One test covers the camera button:
 * cancelling the chooser keeps the album open, and a returned shot is uploaded with a 75×75
 * thumbnail cached. The other holds eight uploads in the saving state with a latch, while menu
 * sorts must keep them first and leave the grid count equal to its adapter count. Helpers unwrap
 * the sticky-header adapter, collect the uploading photos while asserting their order, and build
 * blocking upload requests.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AlbumUploadingPhoto;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.shotvibelib.NetworkStatusManager;
import com.midafen.shotvibelib.PhotoUploadRequest;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest extends ServerTest {
    // AlbumActivity's menu item ids
    private static final int SORT_BY_FEED = 2;
    private static final int SORT_BY_TIME_ADDED = 3;
    private static final int SORT_BY_CONTACT = 4;

    @Test
    public void cameraButtonAddsTheShotsToTheAlbumAndCancellingKeepsTheAlbumOpen() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550301");
        long albumId = app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Trip").getId();
        AlbumActivity activity = TestSupport.openAlbum(albumId);
        ShadowActivity shadowActivity = shadowOf(activity);
        // The camera button is found by position as the bottom bar's second child, so reordering
        // that layout breaks this lookup.
        View cameraButton = ((ViewGroup) activity.findViewById(R.id.albumBottomBar)).getChildAt(1);

        cameraButton.performClick();
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(CameraImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser receives the id under "album_id", while the result sent below carries it
        // under "albumId".
        assertEquals(albumId, chooser.getLongExtra("album_id", -1));
        shadowActivity.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        cameraButton.performClick();
        chooser = shadowActivity.getNextStartedActivityForResult().intent;
        PhotoFilesManager photoFilesManager = PhotoFilesManager.getInstance(activity);
        // A 200×150 shot in the uploads directory stands for the camera's output.
        File shot = TestSupport.writeJpeg(new File(photoFilesManager.getUploadsDir(), "shot-301.jpg"), 200, 150);
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra("albumId", albumId)
                .putExtra("selected_images", new String[] { shot.getPath() }));

        final ListAdapter photos = photos(activity);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null server photo on the single item means the upload has reached the
                // server.
                return photos.getCount() == 1 && ((AlbumPhoto) photos.getItem(0)).getServerPhoto() != null;
            }
        });
        // The uploader's own 75 px thumbnail is in the photo cache, not a download of the photo
        String photoId = ((AlbumPhoto) photos.getItem(0)).getServerPhoto().getId();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The file name is appended directly to getPhotoFilesDir(). The 200×150 source ends up 75
        // px on both sides, so the thumbnail is square whatever the shot's aspect.
        BitmapFactory.decodeFile(photoFilesManager.getPhotoFilesDir() + photoId + "_thumb75.jpg", bounds);
        assertEquals(75, bounds.outWidth);
        assertEquals(75, bounds.outHeight);
    }

    @Test
    public void sortingFromTheMenuKeepsUploadsFirstAndTheGridInStepWithItsSections() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550302");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Party").getId();
        AuthData friend = TestSupport.register(sServer, "2025550303");
        api.albumAddMembers(albumId, Collections.singletonList(new MidaFenAPI.MemberAddRequest("Friend", "2025550303")), "US");
        MidaFenAPI friendApi = new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), friend);
        // Four rounds of 4 photos from each of two users give 32 server photos. With the 8 pending
        // uploads, the grid expects 40.
        for (int i = 0; i < 4; i++) {
            TestSupport.addPhotos(api, albumId, 4);
            TestSupport.addPhotos(friendApi, albumId, 4);
        }

        // The latch blocks every saveToFile call, so all eight uploads stay unsaved while sorting
        // is checked. The countDown in the finally block releases them even when an assertion
        // fails.
        CountDownLatch saving = new CountDownLatch(1);
        try {
            app.getAlbumManager().uploadPhotos(albumId, savedWhenOpened(8, saving));
            AlbumActivity activity = TestSupport.openAlbum(albumId);
            final ListAdapter photos = photos(activity);
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return photos.getCount() == 40;
                }
            });

            List<AlbumUploadingPhoto> uploads = uploadsFirst(photos);
            assertEquals(8, uploads.size());
            StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridview);
            // Each sort must give the same uploads in the same order at the top. The wrapped
            // grid's count must also equal its adapter's count, headers included.
            for (int sort : new int[] { SORT_BY_TIME_ADDED, SORT_BY_CONTACT, SORT_BY_FEED }) {
                shadowOf(activity).clickMenuItem(sort);
                assertEquals("sort " + sort, uploads, uploadsFirst(photos));
                assertEquals("sort " + sort, grid.getAdapter().getCount(), grid.getCount());
            }

            // Opening the latch lets the uploads finish; the total stays 40 while every upload
            // turns into a server photo.
            saving.countDown();
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return photos.getCount() == 40 && uploadsFirst(photos).isEmpty();
                }
            });
        } finally {
            saving.countDown();
        }
    }

    /**
     * The album's photos in grid order (the adapter behind the headers).
     */
    private static ListAdapter photos(AlbumActivity activity) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridview);
        // Unwrapping the header wrapper gives the photo adapter itself, whose positions count only
        // photos.
        return (ListAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
    }

    /**
     * The photos that are still uploading, checking that they come before the others.
     */
    private static List<AlbumUploadingPhoto> uploadsFirst(ListAdapter photos) {
        List<AlbumUploadingPhoto> uploads = new ArrayList<AlbumUploadingPhoto>();
        for (int i = 0; i < photos.getCount(); i++) {
            AlbumUploadingPhoto upload = ((AlbumPhoto) photos.getItem(i)).getUploadingPhoto();
            if (upload != null) {
                // An upload must sit at an index equal to the number found so far. For [U, U, P,
                // U], the third upload is at index 3 but only 2 precede it, so the assertion
                // fails.
                assertEquals("uploading photo at " + i, uploads.size(), i);
                uploads.add(upload);
            }
        }
        return uploads;
    }

    /**
     * Upload requests that stay in the Saving state until the latch opens, then save a photo.
     */
    private static List<PhotoUploadRequest> savedWhenOpened(int count, final CountDownLatch latch) {
        List<PhotoUploadRequest> requests = new ArrayList<PhotoUploadRequest>();
        for (int i = 0; i < count; i++) {
            // Each request waits on the shared latch and then writes a 40×30 JPEG to the given
            // path. Checked exceptions, such as an interrupted wait, are rethrown unchecked.
            requests.add(new PhotoUploadRequest() {
                @Override
                public void saveToFile(String filePath) {
                    try {
                        latch.await();
                        TestSupport.writeJpeg(new File(filePath), 40, 30);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return requests;
    }
}
