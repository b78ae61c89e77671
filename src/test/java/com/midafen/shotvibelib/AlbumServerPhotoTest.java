/*
 * Checks AlbumServerPhoto.isNew for a photo by user 2 at time 2000. It is new for user 1 when
 * there was no last access or the access came earlier, not when the access is at the same time,
 * and not for its own author.
 */
package com.midafen.shotvibelib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlbumServerPhotoTest {
    @Test
    public void newMeansAddedBySomeoneElseAfterTheLastAccess() {
        AlbumServerPhoto photo = new AlbumServerPhoto("p1", "http://x/photos/p1.jpg", new AlbumUser(2, "Ann", null),
                new DateTime(2000), new ArrayList<AlbumPhotoGlance>(), false);

        assertTrue(photo.isNew(null, 1));
        assertTrue(photo.isNew(new DateTime(1999), 1));
        assertFalse(photo.isNew(new DateTime(2000), 1));
        assertFalse(photo.isNew(null, 2));
    }
}
