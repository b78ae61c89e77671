/*
 * Checks NewAlbumActivity's two ways to finish. Picking a moment returns a title from
 * DeviceMomentsView.formatDate and that moment's photo paths, newest first. Picking the first row
 * asks for a name and returns it with an empty path array; an empty name keeps the screen open
 * with no result. The extra keys are spelled out as literal strings, so the tests fail if the
 * activity's keys change.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewAlbumActivityTest {
    private static final String EXTRA_ALBUM_NAME = "com.midafen.midafen.NewAlbumActivity.RESULT_EXTRA_ALBUM_NAME";
    private static final String EXTRA_PHOTO_PATHS = "com.midafen.midafen.NewAlbumActivity.EXTRA_SELECTED_PHOTO_PATHS_ARRAY";

    @Test
    public void aMomentReturnsItsTitleAndPhotoPaths() throws Exception {
        File camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        long taken = 1400000000000L;
        TestSupport.MediaStoreImages.install();
        // Two images an hour apart in one bucket are expected to form one moment. The list then
        // has two rows: the empty-album row and this moment.
        TestSupport.MediaStoreImages.addImage(new File(camera, "older.jpg"), 1, "Camera", taken - 3600000L);
        TestSupport.MediaStoreImages.addImage(new File(camera, "newer.jpg"), 1, "Camera", taken);

        NewAlbumActivity activity = startFromMainActivity();
        ListView moments = momentsList(activity, 2);
        moments.performItemClick(null, 1, moments.getItemIdAtPosition(1));

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The title is made from the newer image's time.
        assertEquals(DeviceMomentsView.formatDate(taken), result.getStringExtra(EXTRA_ALBUM_NAME));
        // Paths come back newest first.
        assertArrayEquals(new String[] { new File(camera, "newer.jpg").getPath(), new File(camera, "older.jpg").getPath() },
                result.getStringArrayExtra(EXTRA_PHOTO_PATHS));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyAlbumReturnsTheTypedNameAndNoPhotos() throws Exception {
        TestSupport.MediaStoreImages.install();
        NewAlbumActivity activity = startFromMainActivity();
        ListView moments = momentsList(activity, 1);

        // An empty name must set no result and leave the activity open.
        nameEmptyAlbum(moments, "");
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());

        nameEmptyAlbum(moments, "Party");
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Party", result.getStringExtra(EXTRA_ALBUM_NAME));
        // The path extra is an array of length 0, not absent.
        assertEquals(0, result.getStringArrayExtra(EXTRA_PHOTO_PATHS).length);
        assertTrue(activity.isFinishing());
    }

    private static NewAlbumActivity startFromMainActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAlbumActivity.class);
        return Robolectric.buildActivity(NewAlbumActivity.class, intent).setup().get();
    }

    /**
     * Waits for the moments to load; the first row is "create an empty album".
     */
    private static ListView momentsList(NewAlbumActivity activity, final int rows) throws Exception {
        final ViewGroup momentsView = (ViewGroup) activity.findViewById(R.id.deviceMomentsView);
        final ListView[] list = new ListView[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The ListView is found by type among the moments view's children and may be added
                // only after loading, so list[0] stays null until it appears.
                for (int i = 0; i < momentsView.getChildCount(); i++) {
                    View child = momentsView.getChildAt(i);
                    if (child instanceof ListView) {
                        list[0] = (ListView) child;
                    }
                }
                // Both checks run on every poll, since the list can appear before its rows are
                // filled.
                return list[0] != null && list[0].getCount() == rows;
            }
        });
        return list[0];
    }

    private static void nameEmptyAlbum(ListView moments, String name) {
        moments.performItemClick(null, 0, moments.getItemIdAtPosition(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText itself.
        EditText nameInput = (EditText) shadowOf(dialog).getView();
        nameInput.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the button click run, such as setting the result and
        // finishing, before anything is asserted.
        ShadowLooper.idleMainLooper();
    }
}
