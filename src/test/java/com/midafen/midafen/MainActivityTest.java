/*
 * Checks MainActivity's album list against the test server. The first test sees a freshly created
 * album loaded and shown by name. The second loads four albums, leaves two of them on the server,
 * and triggers a refresh; the remaining albums must keep their order. List items are AlbumSummary
 * objects, read back through albumNames.
 */
package com.midafen.midafen;

import android.widget.ListView;

import com.midafen.shotvibelib.AlbumSummary;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {
    @Test
    public void showsTheAlbumListOfTheLoggedInUser() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550101");
        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Holidays");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.albumsList);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 1;
            }
        });

        assertEquals("Holidays", ((AlbumSummary) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void refreshRemovesTwoAdjacentAlbumsTheUserLeft() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550102");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            // Albums 0 to 3 are created in order, and the list shows the newest first: 3, 2, 1, 0.
            ids[i] = api.createNewBlankAlbum("Album " + i).getId();
        }

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.albumsList);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 4;
            }
        });

        // Newest first: albums 2 and 1 are neighbours in the list
        api.leaveAlbum(ids[2]);
        api.leaveAlbum(ids[1]);
        // Calls the refresh callback directly rather than simulating a swipe.
        activity.onRefreshStarted(list);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits only for album 2 to go. The assertion then checks the whole list, so album
                // 1 must be gone in the same refresh, with 3 and 0 kept in order.
                return !albumNames(list).contains("Album 2");
            }
        });

        assertEquals(Arrays.asList("Album 3", "Album 0"), albumNames(list));
    }

    private static List<String> albumNames(ListView list) {
        // Reads the adapter's items rather than the child views, so rows that are off screen are
        // counted too.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((AlbumSummary) list.getItemAtPosition(i)).getName());
        }
        return names;
    }
}
