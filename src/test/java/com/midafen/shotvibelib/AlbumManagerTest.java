/*
 * Exercises AlbumManager against the test server: listeners record each callback and the thread it
 * came on, refreshes are triggered, and TestSupport.waitFor polls until the expected events
 * arrive. User refreshes must be framed by begin and end, while background refreshes deliver only
 * new content. Cached albums are ordered newest change first and persist in MidaFenDB for a second
 * manager. An uncached album is fetched for its first listener, and a failed connection ends the
 * refresh with a readable error.
 */
package com.midafen.shotvibelib;

import android.database.sqlite.SQLiteDatabase;

import com.midafen.midafen.AndroidFileSystemManager;
import com.midafen.midafen.AndroidPhotoResizer;
import com.midafen.midafen.AndroidSQLConnection;
import com.midafen.midafen.MidaFenApplication;
import com.midafen.midafen.ServerTest;
import com.midafen.midafen.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlbumManagerTest extends ServerTest {
    /**
     * MidaFenAPI.setBaseUrl is static, so a test that points it at a dead port would break every
     * later test unless the server URL is put back.
     */
    @After
    public void restoreBaseUrl() {
        MidaFenAPI.setBaseUrl(sServer.getBaseUrl());
    }

    /**
     * Records the callbacks, each with whether it ran on the main (test) thread.
     */
    private static class RecordingListener implements AlbumManager.AlbumListListener, AlbumManager.AlbumContentsListener {
        /**
         * Synchronized because callbacks may add events from a worker while the test thread reads
         * the list's size and contents.
         */
        final List<String> mEvents = Collections.synchronizedList(new java.util.ArrayList<String>());
        final Thread mMainThread = Thread.currentThread();
        /**
         * These fields are volatile because they are written on whichever thread delivers a
         * callback and read by the test thread. Unqualified ArrayList is this package's own type,
         * since java.util is not imported; java.util.ArrayList is spelled out where that one is
         * meant.
         */
        volatile ArrayList<AlbumSummary> mAlbums;
        volatile AlbumContents mContents;
        volatile APIException mError;

        private void record(String event) {
            // A callback on another thread gets a suffix, so the exact-list assertions fail when
            // delivery leaves the main thread.
            mEvents.add(Thread.currentThread() == mMainThread ? event : event + " off the main thread");
        }

        boolean has(String event) {
            return mEvents.contains(event);
        }

        @Override
        public void onAlbumListBeginUserRefresh() {
            record("begin");
        }

        @Override
        public void onAlbumListNewContent(ArrayList<AlbumSummary> albums) {
            mAlbums = albums;
            record("new");
        }

        @Override
        public void onAlbumListEndUserRefresh(APIException error) {
            mError = error;
            record(error == null ? "end" : "end with error");
        }

        @Override
        public void onAlbumContentsBeginUserRefresh(long albumId) {
            record("begin " + albumId);
        }

        @Override
        public void onAlbumContentsNewContent(long albumId, AlbumContents albumContents) {
            mContents = albumContents;
            record("new " + albumId);
        }

        @Override
        public void onAlbumContentsEndUserRefresh(APIException error) {
            // Unlike the album list callbacks, this records a bare "end" with no id and ignores
            // the error.
            record("end");
        }

        @Override
        public void onAlbumContentsUploadsProgressed(long albumId) {
        }
    }

    private static MidaFenApplication logIn(String phoneNumber) throws Exception {
        return TestSupport.logIn(sServer, phoneNumber);
    }

    /**
     * Builds a second AlbumManager over the given MidaFenDB and the logged-in app's API. Downloads
     * are ignored and upload state is kept in an in-memory SQLite database, so anything it returns
     * at once must come from that MidaFenDB.
     */
    private static AlbumManager newAlbumManager(MidaFenApplication app, MidaFenDB db) throws Exception {
        PhotoDownloadManager noDownloads = new PhotoDownloadManager() {
            @Override
            public void queuePhotoForDownload(String photoId, String photoUrl, boolean thumbnail, boolean highPriority) {
            }

            @Override
            public void takePhotoThumbnailFile(String photoThumbnailId, String filePath) {
            }
        };
        return new AlbumManager(app.getAlbumManager().getMidaFenAPI(), db, noDownloads,
                new UploadStateDB(new AndroidSQLConnection(app, SQLiteDatabase.create(null))),
                new DummyBackgroundTaskManager(), new AndroidFileSystemManager(),
                app.getCacheDir().getPath(), new AndroidPhotoResizer());
    }

    private static List<String> names(List<AlbumSummary> albums) {
        List<String> names = new java.util.ArrayList<String>();
        for (AlbumSummary album : albums) {
            names.add(album.getName());
        }
        return names;
    }

    @Test
    public void userRefreshIsFramedByBeginAndEndOnTheMainThread() throws Exception {
        AlbumManager albumManager = logIn("2025550130").getAlbumManager();
        albumManager.getMidaFenAPI().createNewBlankAlbum("Trip");
        final RecordingListener listener = new RecordingListener();
        final RecordingListener leaving = new RecordingListener() {
            @Override
            public void onAlbumListNewContent(ArrayList<AlbumSummary> albums) {
                super.onAlbumListNewContent(albums);
                // Removing itself from inside its own callback checks that the manager stops
                // calling it, even when the listener set changes during delivery.
                albumManager.removeAlbumListListener(this);
            }
        };
        // No refresh has run yet, so the returned cached list is empty even though "Trip" already
        // exists on the server.
        assertTrue(albumManager.addAlbumListListener(leaving).isEmpty());
        albumManager.addAlbumListListener(listener);

        albumManager.refreshAlbumList(true);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.mEvents.size() == 3;
            }
        });
        assertEquals(Arrays.asList("begin", "new", "end"), listener.mEvents);
        assertEquals(Arrays.asList("Trip"), names(listener.mAlbums));
        // leaving got begin and new but no end, because it unregistered during new.
        assertEquals(Arrays.asList("begin", "new"), leaving.mEvents);

        listener.mEvents.clear();
        // Passing false asks for a background refresh, which sends only new content, with no begin
        // or end.
        albumManager.refreshAlbumList(false);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.has("new");
            }
        });
        assertEquals(Arrays.asList("new"), listener.mEvents);
        assertEquals(Arrays.asList("begin", "new"), leaving.mEvents);
    }

    @Test
    public void cachedAlbumsAreCurrentAtOnceNewestFirstAndSurviveTheManager() throws Exception {
        MidaFenApplication app = logIn("2025550131");
        final AlbumManager albumManager = app.getAlbumManager();
        MidaFenAPI api = albumManager.getMidaFenAPI();
        final long a = api.createNewBlankAlbum("A").getId();
        long b = api.createNewBlankAlbum("B").getId();
        api.createNewBlankAlbum("C");
        api.albumChangeName(b, "B2");
        final RecordingListener listener = new RecordingListener();
        albumManager.addAlbumListListener(listener);

        albumManager.refreshAlbumList(false);
        // As NewAlbumTask polls from its worker, without the main looper running
        for (int i = 0; i < 400 && albumManager.getCachedAlbums().isEmpty(); i++) {
            // Caps the wait at 400 times 25 ms, about 10 seconds.
            Thread.sleep(25);
        }
        // Albums are ordered by their latest change. A, B and C were created in that order, then B
        // was renamed, so B2 comes first and A last.
        assertEquals(Arrays.asList("B2", "C", "A"), names(albumManager.getCachedAlbums()));

        // Waiting for new lets the refresh finish before a second manager reads the same database.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.has("new");
            }
        });
        AlbumManager restarted = newAlbumManager(app, albumManager.getMidaFenDB());
        assertEquals(Arrays.asList("B2", "C", "A"), names(restarted.getCachedAlbums()));
        // addAlbumListListener hands back the cached list straight away, the same list
        // getCachedAlbums returns.
        assertEquals(Arrays.asList("B2", "C", "A"), names(restarted.addAlbumListListener(listener)));

        // The album's own refresh moves its summary
        api.albumChangeName(a, "A2");
        albumManager.refreshAlbumContents(a, false);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the head of the cached list, since A2 appears there only after the
                // contents refresh completes.
                return albumManager.getCachedAlbums().get(0).getName().equals("A2");
            }
        });
        assertEquals(Arrays.asList("A2", "B2", "C"), names(albumManager.getCachedAlbums()));
    }

    @Test
    public void uncachedAlbumIsFetchedForANewListener() throws Exception {
        AlbumManager albumManager = logIn("2025550132").getAlbumManager();
        final long albumId = albumManager.getMidaFenAPI().createNewBlankAlbum("Fresh").getId();
        final RecordingListener listener = new RecordingListener();

        // An album that is not cached yet gives null, and the manager fetches it itself. The
        // listener then sees only new content, without begin or end.
        assertNull(albumManager.addAlbumContentsListener(albumId, listener));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.has("new " + albumId);
            }
        });
        assertEquals("Fresh", listener.mContents.getName());
        assertEquals(Arrays.asList("new " + albumId), listener.mEvents);
        // Once fetched, the contents are cached, so a second listener gets them back at once.
        assertNotNull(albumManager.addAlbumContentsListener(albumId, new RecordingListener()));
    }

    @Test
    public void unreachableServerEndsTheUserRefreshWithAnError() throws Exception {
        AlbumManager albumManager = logIn("2025550133").getAlbumManager();
        final RecordingListener listener = new RecordingListener();
        albumManager.addAlbumListListener(listener);

        MidaFenAPI.setBaseUrl(MidaFenAPITest.unreachableBaseUrl());
        albumManager.refreshAlbumList(true);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // On failure there is no new content, so only begin and end arrive.
                return listener.mEvents.size() == 2;
            }
        });

        assertEquals(Arrays.asList("begin", "end with error"), listener.mEvents);
        // The message is passed as the failure text so a wrong message shows up in the report. It
        // must read as plain words, with no exception class name.
        assertTrue(listener.mError.getMessage(), listener.mError.getMessage().startsWith("Could not connect to the server"));
        assertFalse(listener.mError.getMessage().contains("Exception"));
    }
}
