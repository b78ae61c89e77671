/*
 * Follows MainActivity's new-album button through to the opened album. The NewAlbumActivity start
 * is only recorded, so the test builds its result by hand with a name and two JPEG paths. It
 * delivers that result while MainActivity is stopped, as the system would. After resume, main must
 * create the album on the server, upload both photos and start AlbumActivity with the new album's
 * id.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;

import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewAlbumJourneyTest extends ServerTest {
    @Test
    public void theNewAlbumIsCreatedWithItsPhotosAndOpened() throws Exception {
        final MidaFenAPI api = TestSupport.logIn(sServer, "2025550311").getAlbumManager().getMidaFenAPI();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();

        TestSupport.clickButton(main, R.string.new_album);
        Intent newAlbum = shadowOf(main).getNextStartedActivity();
        assertEquals(NewAlbumActivity.class.getName(), newAlbum.getComponent().getClassName());
        File gallery = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        Intent result = new Intent()
                .putExtra(NewAlbumActivity.RESULT_EXTRA_ALBUM_NAME, "Holidays")
                .putExtra(NewAlbumActivity.EXTRA_SELECTED_PHOTO_PATHS_ARRAY, new String[] {
                        TestSupport.writeJpeg(new File(gallery, "1.jpg")).getPath(),
                        TestSupport.writeJpeg(new File(gallery, "2.jpg")).getPath() });
        // Results reach an activity before its onResume, so it is stopped first and restarted
        // after the result is delivered.
        controller.pause().stop();
        shadowOf(main).receiveResult(newAlbum, Activity.RESULT_OK, result);
        controller.restart().resume();

        final Intent[] opened = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Album creation happens off the main thread, so the AlbumActivity start is polled
                // for.
                opened[0] = shadowOf(main).getNextStartedActivity();
                return opened[0] != null;
            }
        });
        assertEquals(AlbumActivity.class.getName(), opened[0].getComponent().getClassName());
        final long albumId = opened[0].getLongExtra(AlbumActivity.ALBUM_ID, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api.getAlbumContents(albumId).getPhotos().size() == 2;
            }
        });
        AlbumContents created = api.getAlbumContents(albumId);
        assertEquals("Holidays", created.getName());
        // Exactly one album on the server shows the result was acted on only once.
        assertEquals(1, api.getAlbums().size());
    }
}
