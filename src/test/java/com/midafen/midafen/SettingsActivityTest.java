/*
 * Tests the settings screen's three buttons against their effects: the tooltip flags kept by
 * IntroTooltipsManager, the photo cache directory of PhotoFilesManager, and the login held by the
 * application. Only the log-out test uses the server, to log a user in first.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.content.Intent;

import com.midafen.shotvibelib.AlbumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTest {
    @Test
    public void resetsTheIntroTooltips() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both flags are set first, so the reset has something to clear.
        IntroTooltipsManager.setUserViewedSharedAlbum(activity);
        IntroTooltipsManager.setUserViewedGalleryTooltip(activity);

        activity.findViewById(R.id.resetTooltipsButton).performClick();

        assertFalse(IntroTooltipsManager.userViewedSharedAlbum(activity));
        assertFalse(IntroTooltipsManager.userViewedGalleryTooltip(activity));
    }

    @Test
    public void clearsThePhotoCache() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final File photosDir = new File(PhotoFilesManager.getInstance(activity).getPhotoFilesDir());
        photosDir.mkdirs();
        // Two empty files are enough, since the check is only that the directory ends up empty.
        new File(photosDir, "a_thumb75.jpg").createNewFile();
        new File(photosDir, "b_r_hd.jpg").createNewFile();

        activity.findViewById(R.id.clearPhotoCacheButton).performClick();

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The clear completes only while the looper runs. Done means no files are left and
                // the latest dialog is closed.
                return photosDir.list().length == 0 && !ShadowAlertDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void logsOutAndRestartsTheApp() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550301");
        AlbumManager loggedInAlbumManager = app.getAlbumManager();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.logOutButton).performClick();
        // Logging out asks for confirmation. The positive button confirms it, and idling the
        // looper runs what the confirmation posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(app.isLoggedIn());
        // A different AlbumManager instance shows the logged-in one was dropped.
        assertNotSame(loggedInAlbumManager, app.getAlbumManager());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both flags are set, while other flags may be present too.
        assertEquals(newTask, restart.getFlags() & newTask);
        assertTrue(activity.isFinishing());
    }
}
