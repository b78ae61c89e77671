/*
 * Checks that MainActivity sends the push registration to the test server the first time it is
 * shown, but not again after a stop and restart. The album list still reloads on resume. An album
 * created while the activity is stopped makes a list count of 2 the sign that the resume really
 * ran before the registration count is checked again.
 */
package com.midafen.midafen;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest extends ServerTest {
    @Test
    public void theMainScreenSendsThePushRegistrationOnce() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550131");
        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Pets");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.albumsList);
        // The registration is stored once its log line is written
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the log line and the loaded list, so the count below is read only
                // after the first round has finished.
                return !ShadowLog.getLogsForTag("GcmRegistration").isEmpty() && list.getCount() == 1;
            }
        });
        assertEquals(1, sServer.getNumPushRegistrations());

        controller.pause().stop();
        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Plants");
        controller.restart().resume();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        assertEquals(1, sServer.getNumPushRegistrations());
    }
}
