/*
 * Tests the avatar screen. pickAvatar starts it with the current avatar URL and taps the choose
 * button. It checks the image-picker intent and answers it with a file URI while the activity is
 * stopped, as happens when the picker is on top. Success means the screen finishes with RESULT_OK
 * and the server serves the picked bytes at the profile's new avatar URL. An unreadable file must
 * leave the screen open with an error dialog and the avatar unset.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileAvatarActivityTest extends ServerTest {
    @Test
    public void uploadsThePickedImageAsTheAvatar() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550401");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long userId = UserSettings.getAuthData(app).getUserId();
        String avatarUrl = api.getUserProfile(userId).getMemberAvatarUrl();
        // A new user starts with no avatar, and this null is also the URL the screen is started
        // with.
        assertNull(avatarUrl);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        // The file holds plain text rather than an image, so the comparison below shows the bytes
        // reach the server unchanged.
        out.write("picked image bytes".getBytes("UTF-8"));
        out.close();

        final ProfileAvatarActivity activity = pickAvatar(app, avatarUrl, Uri.fromFile(picked));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String newAvatarUrl = api.getUserProfile(userId).getMemberAvatarUrl();
        // A plain GET with no headers and no body reads what the server now serves at the
        // profile's avatar URL.
        String served = new AndroidHTTPLib().sendRequest("GET", newAvatarUrl, Collections.<String, String>emptyMap(), null).bodyAsUTF8String();
        assertEquals("picked image bytes", served);
    }

    @Test
    public void staysWithAnErrorWhenThePickedImageCannotBeRead() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550402");

        ProfileAvatarActivity activity = pickAvatar(app, null, Uri.fromFile(new File(app.getCacheDir(), "missing.jpg")));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // ProgressDialog is itself an AlertDialog, so it is excluded: the wait is for the
                // error dialog, not the progress one.
                return dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });

        assertFalse(activity.isFinishing());
        // Nothing was uploaded, so the profile still has no avatar.
        assertNull(app.getAlbumManager().getMidaFenAPI().getUserProfile(UserSettings.getAuthData(app).getUserId()).getMemberAvatarUrl());
    }

    /**
     * Starts the screen as ProfileActivity does, taps the button and answers the picker.
     */
    private static ProfileAvatarActivity pickAvatar(MidaFenApplication app, String avatarUrl, Uri pickedUri) {
        Intent intent = new Intent(app, ProfileAvatarActivity.class).putExtra("avatarUrl", avatarUrl);
        ActivityController<ProfileAvatarActivity> controller = Robolectric.buildActivity(ProfileAvatarActivity.class, intent).setup();
        ProfileAvatarActivity activity = controller.get();
        activity.findViewById(R.id.chooseAvatarButton).performClick();
        // receiveResult below is given this same intent so that Robolectric can match the result
        // to its request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The activity is paused and stopped before the result and restarted and resumed after it.
        // This follows the order used when a picker returns, so the result arrives before the
        // screen is back in front.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));
        controller.restart().resume();
        return activity;
    }
}
