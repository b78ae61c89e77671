/*
 * Follows one image shared into the app with ACTION_SEND. IncomingShareActivity starts
 * AlbumChooserActivity for a result, and the test feeds the chooser's result back by hand. The
 * share activity then opens the chosen album and uploads the file. Robolectric only records
 * started activities, so the test builds the chooser itself from the recorded intent. The second
 * test checks that a cancelled choice finishes the share.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumServerPhoto;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingShareTest extends ServerTest {
    @Test
    public void aSharedImageIsUploadedToTheChosenAlbum() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550111");
        final MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        // Only this one album exists, yet the chooser is expected to list two rows. Row 1 is the
        // one clicked, and the AlbumActivity extra below must match this album's id.
        final long albumId = api.createNewBlankAlbum("Beach").getId();
        File shared = TestSupport.writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.jpg"));

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        IncomingShareActivity share = Robolectric.buildActivity(IncomingShareActivity.class, send).setup().get();
        ShadowActivity.IntentForResult chooserStart = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(AlbumChooserActivity.class.getName(), chooserStart.intent.getComponent().getClassName());

        AlbumChooserActivity chooser = Robolectric.buildActivity(AlbumChooserActivity.class, chooserStart.intent).setup().get();
        final ListView albums = (ListView) chooser.findViewById(R.id.listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albums.getCount() == 2;
            }
        });
        albums.performItemClick(null, 1, albums.getItemIdAtPosition(1));
        // Confirms the choice in the dialog. Idling the main looper then runs the posted work that
        // sets the chooser's result and finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());

        // Hands the chooser's own result code and intent to the share activity, as the system
        // would deliver them.
        shadowOf(share).receiveResult(chooserStart.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent opened = shadowOf(share).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(albumId, opened.getLongExtra(AlbumActivity.ALBUM_ID, -1));

        final AlbumContents[] contents = new AlbumContents[1];
        // Polls the album until it holds one photo whose original is no longer uploading, so the
        // URL below serves the finished file.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                contents[0] = api.getAlbumContents(albumId);
                return contents[0].getPhotos().size() == 1
                        && !contents[0].getPhotos().get(0).getServerPhoto().getUploadingOriginal();
            }
        });
        AlbumServerPhoto photo = contents[0].getPhotos().get(0).getServerPhoto();
        // A byte-for-byte comparison with the download shows the original bytes were stored
        // unchanged.
        try (InputStream in = new URL(photo.getUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(shared.toPath()), in.readAllBytes());
        }
        // The shared file belongs to the sending app and must stay in place after the upload.
        assertTrue(shared.exists());
    }

    @Test
    public void backingOutOfTheAlbumChoiceClosesTheShare() throws Exception {
        // This file need not exist, since the choice is cancelled before anything reads it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/sdcard/beach.jpg")));
        IncomingShareActivity share = Robolectric.buildActivity(IncomingShareActivity.class, send).setup().get();
        ShadowActivity.IntentForResult chooserStart = shadowOf(share).getNextStartedActivityForResult();

        shadowOf(share).receiveResult(chooserStart.intent, Activity.RESULT_CANCELED, null);
        assertTrue(share.isFinishing());
    }
}
