/*
 * Tests the profile screen reached from MainActivity's options menu. What it shows and sends is
 * compared with a second MidaFenAPI client built on the same login. One test edits the nickname
 * through the toggle button and reads it back from the server. The other opens the screen with no
 * login and expects its progress dialog to close.
 */
package com.midafen.midafen;

import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerTest {
    // MainActivity's private menu id
    private static final int PROFILE_ITEM = 4;

    @Test
    public void theEditedNicknameReachesTheServer() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550321");
        AuthData auth = app.getAlbumManager().getMidaFenAPI().getAuthData();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Firing the menu item only records the started intent, and the profile activity is then
        // built from it.
        main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, PROFILE_ITEM, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        final EditText nickname = (EditText) profile.findViewById(R.id.userNicknameTextView);
        // Editing starts by itself once the profile (and its empty avatar) has loaded
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nickname.isEnabled();
            }
        });
        // A separate client with the same auth data and no network status manager reads the server
        // directly, independent of the app's album manager.
        MidaFenAPI server = new MidaFenAPI(new AndroidHTTPLib(), null, auth);
        assertEquals(server.getUserProfile(auth.getUserId()).getMemberNickname(), nickname.getText().toString());

        // setText only changes the field. The toggle on the next line ends editing and saves, and
        // the field becoming disabled again marks the save as done, after which the server must
        // hold the new nickname.
        nickname.setText("Dana");
        ((ImageButton) profile.findViewById(R.id.toggleButton)).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !nickname.isEnabled();
            }
        });
        assertEquals("Dana", server.getUserProfile(auth.getUserId()).getMemberNickname());
    }

    @Test
    public void withNoLoginTheProgressDialogCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        // Taken right after setup, so it is the dialog shown while loading. waitFor fails the test
        // if it is still showing at the time limit.
        final Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }
}
