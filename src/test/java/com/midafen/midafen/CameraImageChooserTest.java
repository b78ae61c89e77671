/*
 * Follows one photo from MainActivity's take-picture button to the server. Main starts
 * AlbumActivity, which starts CameraImageChooserActivity, which asks the system camera for a shot
 * written to a file it names. The test writes a JPEG there, finishes the chooser, picks the album
 * in AlbumChooserActivity and confirms. Each result is fed back up the chain by hand. The test
 * ends once the host has opened the chosen album and finished, and the server lists the uploaded
 * photo.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.ListView;

import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's camera button: the system camera's shots go to an album chosen afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraImageChooserTest extends ServerTest {
    @Test
    public void aShotFromTheSystemCameraGoesToTheAlbumChosenAfterwards() throws Exception {
        TestSupport.MediaStoreImages.install();
        final MidaFenAPI api = TestSupport.logIn(sServer, "2025550331").getAlbumManager().getMidaFenAPI();
        final long albumId = api.createNewBlankAlbum("Walk").getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.clickButton(main, R.string.take_picture);
        // Robolectric does not start activities, so each started intent is built into an activity
        // here by hand.
        AlbumActivity host = Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent chooserIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(CameraImageChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());

        CameraImageChooserActivity chooser = Robolectric.buildActivity(CameraImageChooserActivity.class, chooserIntent).setup().get();
        Intent camera = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file through EXTRA_OUTPUT. The test writes a real
        // JPEG there, playing the camera app.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        TestSupport.writeJpeg(shot);
        // A null data intent means the chooser must rely on the file it named, not on anything the
        // camera returns.
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);

        chooser.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_done, 0);
        Intent albumsIntent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AlbumChooserActivity.class.getName(), albumsIntent.getComponent().getClassName());
        AlbumChooserActivity albums = Robolectric.buildActivity(AlbumChooserActivity.class, albumsIntent).setup().get();
        final ListView list = (ListView) albums.findViewById(R.id.listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the list shows exactly one album beyond its header rows.
                return list.getCount() == list.getHeaderViewsCount() + 1;
            }
        });
        // The first position after the headers is the only album, "Walk".
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        // Hands AlbumChooserActivity's result to the chooser by hand, as the framework would.
        shadowOf(chooser).receiveResult(albumsIntent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(albumId, result.getLongExtra("albumId", -1));
        assertArrayEquals(new String[] { shot.getPath() }, result.getStringArrayExtra("selected_images"));

        // The host receives the chooser's result under its own start intent, then opens the album
        // and finishes.
        shadowOf(host).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        Intent album = shadowOf(host).getNextStartedActivity();
        assertEquals(albumId, album.getLongExtra(AlbumActivity.ALBUM_ID, 0));
        assertTrue(host.isFinishing());
        // The upload runs in the background, so this polls the server until the album holds one
        // photo.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api.getAlbumContents(albumId).getPhotos().size() == 1;
            }
        });
    }
}
