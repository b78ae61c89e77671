package com.midafen.midafen;

import android.content.Intent;
import android.widget.ListView;

import com.midafen.shotvibelib.AlbumSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The album list of the album chooser (AlbumChooserActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentTest extends ServerTest {
    @Test
    public void aRefreshShowsAlbumsCreatedAfterTheChooserStarted() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550201");
        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Before");

        Intent intent = new Intent(app, AlbumChooserActivity.class);
        AlbumChooserActivity activity = Robolectric.buildActivity(AlbumChooserActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        waitForRows(list, 1);

        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("After");
        AlbumListFragment fragment = (AlbumListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.albumListFragment);
        fragment.onRefreshStarted(list);
        waitForRows(list, 2);

        assertEquals("After", ((AlbumSummary) list.getItemAtPosition(1)).getName());
        assertEquals("Before", ((AlbumSummary) list.getItemAtPosition(2)).getName());
    }

    /**
     * Waits until the list shows the number of albums below its "new album" header.
     */
    private static void waitForRows(final ListView list, final int albums) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == albums + 1;
            }
        });
    }
}
