/*
 * Drives the members list of an album screen end to end against the test server. A logged-in user
 * creates a blank album, opens it, and waits until the member list holds that user alone. The user
 * opens the list from the menu and leaves through the row's button and its confirmation dialog.
 * The test then checks that the progress dialog shown during the leave is gone once the activity
 * finishes, and that the server no longer lists the album for that user.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.midafen.shotvibelib.AlbumSummary;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The members list that slides out of AlbumActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumMembersTest extends ServerTest {
    // AlbumActivity's menu item that opens the members list
    private static final int MEMBERS = 1;

    @Test
    public void leavingTheAlbumClosesItsProgressDialogAndTheAlbum() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550401");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Leaving").getId();

        final AlbumActivity activity = TestSupport.openAlbum(albumId);
        final ListView members = (ListView) activity.findViewById(R.id.albumMembersListView);
        // The list fills asynchronously. One row means the creator is the only member, so row 0
        // below is the user's own row.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return members.getCount() == 1;
            }
        });
        shadowOf(activity).clickMenuItem(MEMBERS);
        // Runs pending main-thread work so the opened list has its row views before getChildAt(0)
        // reads them.
        ShadowLooper.idleMainLooper();

        View leaveButton = members.getChildAt(0).findViewById(R.id.leaveButton);
        assertEquals(View.VISIBLE, leaveButton.getVisibility());
        leaveButton.performClick();
        // Confirms the leave; the test expects a progress dialog to be the latest dialog right
        // after this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Drains callbacks posted around finishing, so any pending dismissal has run before the
        // dialog is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(progress.isShowing());
        // Asks the server directly, so an album removed only from the local cache would still fail
        // this loop.
        for (AlbumSummary album : api.getAlbums()) {
            assertTrue(album.getId() != albumId);
        }
    }
}
