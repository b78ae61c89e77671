package com.midafen.midafen;

import android.widget.ListView;

import com.midafen.shotvibelib.AlbumSummary;
import com.midafen.stubserver.MidaFenStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MidaFenStubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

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
}
