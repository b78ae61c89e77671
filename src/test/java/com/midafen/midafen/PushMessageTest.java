/*
 * Tests the handling of a pushed "photos_added" message. push broadcasts the message, lets the
 * receiver start its service, and then runs GCMIntentService with that intent by hand, since
 * Robolectric only records started services. Two users share an album. After the second user
 * uploads and the message arrives, the open album must show the photo, and one notification must
 * point back to the album. A second message for the same album must update that notification
 * instead of adding another.
 */
package com.midafen.midafen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.shotvibelib.NetworkStatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends ServerTest {
    @Test
    public void photosAddedMessageRefreshesTheAlbumAndNotifies() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550121");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Party").getId();
        AuthData bob = TestSupport.register(sServer, "2025550122");
        // The second user is added as a member by phone number with country "US", so photos
        // uploaded under that login land in the shared album.
        api.albumAddMembers(albumId, Collections.singletonList(new MidaFenAPI.MemberAddRequest("Bob", "2025550122")), "US");

        AlbumActivity album = TestSupport.openAlbum(albumId, "Party");
        final View noPhotos = album.findViewById(R.id.noPhotosMessage);
        // The empty-album message is the visible sign that the album has no photos. It must turn
        // GONE once the push has made the album reload.
        assertEquals(View.VISIBLE, noPhotos.getVisibility());

        // Bob adds a photo from his device, and the server pushes the news
        TestSupport.addPhotos(new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), bob), albumId, 1);
        // The upload above used a separate client on the second user's login, so the app's own
        // client learns of the photo only through this message.
        push(app, "{\"type\":\"photos_added\",\"album_id\":" + albumId + ",\"album_name\":\"Party\",\"author\":\"Bob\",\"num_photos\":1}");

        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noPhotos.getVisibility() == View.GONE && notifications.size() == 1;
            }
        });
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Party", shadowOf(notification).getContentTitle().toString());
        assertEquals("Bob added 1 photo", shadowOf(notification).getContentText().toString());
        // The notification's pending intent carries an array of intents. The last one is the
        // screen it opens, which must be this album.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opens = stack[stack.length - 1];
        assertEquals(AlbumActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(albumId, opens.getLongExtra(AlbumActivity.ALBUM_ID, -1));

        // The album's next message replaces its notification
        push(app, "{\"type\":\"photos_added\",\"album_id\":" + albumId + ",\"album_name\":\"Party\",\"author\":\"Bob\",\"num_photos\":2}");
        // With num_photos 2 the text must turn plural, "photos".
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString().equals("Bob added 2 photos");
            }
        });
        // There is still one notification, so both messages for this album share one notification
        // slot.
        assertEquals(1, notifications.size());
    }

    /**
     * Delivers the message as the GCM service does; the receiver hands it to the service.
     */
    private static void push(MidaFenApplication app, String json) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("d", json));
        // Runs the broadcast receiver on the main looper. Only then has the service start that is
        // read below been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        // create() and then startCommand, with flags 0 and start id 1, run the service's handling
        // of the recorded intent.
        Robolectric.buildService(GCMIntentService.class, serviceIntent).create().startCommand(0, 1);
    }
}
