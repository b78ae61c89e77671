/*
 * Parses notification payloads with NotificationMessage.parseMessage and dispatches them to a
 * handler that records each call as text. The tests check that each known type reaches its method
 * with its fields. They also check that bad payloads raise ParseException before any handler runs.
 */
package com.midafen.shotvibelib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NotificationMessageTest {
    private final List<String> mHandled = new java.util.ArrayList<String>();

    private final NotificationMessage.NotificationHandler mHandler = new NotificationMessage.NotificationHandler() {
        @Override
        public void handleAlbumListSync() {
            mHandled.add("album list sync");
        }

        @Override
        public void handlePhotosAdded(long albumId, String albumName, String authorNickname, int numPhotos) {
            mHandled.add("photos added " + albumId + " " + albumName + " " + authorNickname + " " + numPhotos);
        }
    };

    /**
     * As GCMIntentService handles the "d" extra.
     */
    private void handle(String payload) throws NotificationMessage.ParseException {
        try {
            NotificationMessage.parseMessage(JSONObject.Parse(payload)).handle(mHandler);
        } catch (JSONException e) {
            // JSON syntax errors are wrapped, so every bad payload surfaces as ParseException.
            throw NotificationMessage.ParseException.FromJSONException(e);
        }
    }

    @Test
    public void eachKindReachesItsHandlerMethod() throws Exception {
        handle("{\"type\":\"album_list_sync\"}");
        // album_id exceeds the int range, so it must come through intact as a long.
        handle("{\"type\":\"photos_added\",\"album_id\":12345678901,\"album_name\":\"Trip\",\"author\":\"Ann\",\"num_photos\":2}");

        assertEquals(Arrays.asList("album list sync", "photos added 12345678901 Trip Ann 2"), mHandled);
    }

    @Test
    public void unknownTypeAndBadJSONAreParseExceptions() {
        // An unknown type, truncated JSON and a photos_added payload missing its other fields must
        // each fail.
        for (String payload : new String[] {"{\"type\":\"album_deleted\"}", "{\"type\":", "{\"type\":\"photos_added\",\"album_id\":1}"}) {
            try {
                handle(payload);
                fail(payload);
            } catch (NotificationMessage.ParseException e) {
                // mHandled is checked after each payload, so no partial dispatch can have
                // happened.
                assertEquals(0, mHandled.size());
            }
        }
    }
}
