/*
 * Checks how a failed server call shows up in AlbumActivity. The album is left through the API
 * behind the open screen's back and then renamed from the options menu. The test waits for an
 * "Error" alert carrying the server's message and status. It then checks that no later dialog
 * replaces it, that no progress dialog is left showing, and that the action bar still shows the
 * old name.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Window;
import android.widget.EditText;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskErrorTest extends ServerTest {
    // AlbumActivity's private menu id
    private static final int CHANGE_NAME_ITEM = 5;

    @Test
    public void aRenameTheServerRejectsShowsItsErrorAndNothingElse() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550141");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Garden").getId();
        final AlbumActivity activity = TestSupport.openAlbum(albumId, "Garden");
        // Left on another device meanwhile, so the server no longer knows the album for this user
        api.leaveAlbum(albumId);

        // Invokes the menu item by id as the options panel would, without a visible menu.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, CHANGE_NAME_ITEM, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // Types the new name into the text field found under the rename dialog's decor view.
        TestSupport.findView(rename.getWindow().getDecorView(), EditText.class, null).setText("Yard");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The rename request is asynchronous, so this polls until the newest alert is the error
        // rather than the rename dialog.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            }
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Album not found (HTTP 404)", shadowOf(error).getMessage().toString());
        // After the main looper is drained, the error must still be the latest alert, so no second
        // dialog follows it.
        ShadowLooper.idleMainLooper();
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());
        // Every dialog shown during the test is checked, so a progress dialog left open by the
        // failed call fails here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // The title is still "Garden", so the rejected rename was not applied locally.
        assertEquals("Garden", activity.getSupportActionBar().getTitle());
    }
}
