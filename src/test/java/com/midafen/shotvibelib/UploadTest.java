/*
 * Robolectric tests that run AlbumManager's photo upload against the server from ServerTest
 * (sServer), each with in-memory SQLite databases for album and upload state. A HoldingHTTPLib
 * pauses the file PUT and the add-to-album POST on latches, so each AlbumUploadingPhoto state can
 * be observed, and a ContentsListener keeps the latest album contents for polling through
 * TestSupport.waitFor. Tests open the gates in order, upload first and then add, and letGo opens
 * both after every test so no worker stays blocked. The last test records what a
 * RecordingSQLConnection sees while UploadStateDB migrates a version-1 database.
 */
package com.midafen.shotvibelib;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.midafen.midafen.AndroidFileSystemManager;
import com.midafen.midafen.AndroidHTTPLib;
import com.midafen.midafen.AndroidPhotoResizer;
import com.midafen.midafen.AndroidSQLConnection;
import com.midafen.midafen.GalleryPhotoUploadRequest;
import com.midafen.midafen.ServerTest;
import com.midafen.midafen.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ServerTest {
    private Context mContext;
    private File mUploadsDir;
    private File mPhotosDir;
    private File mJpeg;
    /**
     * Written from PhotoDownloadManager callbacks and read by the test thread, hence the
     * synchronized list. Entries look like "queue <photoId>" or "take <thumbnailId> <path>".
     */
    private final List<String> mDownloadEvents = Collections.synchronizedList(new java.util.ArrayList<String>());
    /**
     * JUnit builds a new test object for each test method, so every test gets its own
     * HoldingHTTPLib with both latches closed.
     */
    private final HoldingHTTPLib mHttpLib = new HoldingHTTPLib();

    /**
     * Holds uploads and the adding of photos to albums until let go, or fails the uploads.
     */
    private static class HoldingHTTPLib extends AndroidHTTPLib {
        /**
         * A latch counted from 1 opens for good after one countDown, so every later held call also
         * passes.
         */
        final CountDownLatch mUploadGate = new CountDownLatch(1);
        final CountDownLatch mAddGate = new CountDownLatch(1);
        /**
         * Counts every putFile call, failed ones included; the pending-upload test waits for this
         * to reach 1.
         */
        final AtomicInteger mUploadAttempts = new AtomicInteger();
        /**
         * Volatile because the test thread sets it while the upload thread reads it.
         */
        volatile boolean mFailUploads = false;

        /**
         * Waits at most 10 seconds and ignores the false that a timeout returns, so a gate that
         * never opens delays the call instead of hanging it. Interruption is rethrown unchecked
         * because the overridden methods may only throw HTTPException.
         */
        private static void await(CountDownLatch gate) {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public HTTPResponse sendRequest(String method, String url, Map<String, String> requestHeaders, String body) throws HTTPException {
            // Matches only a POST to a path such as ".../albums/42/photos/". Other requests, such
            // as a GET on that URL or a POST to ".../albums/42/", go straight to the server.
            if (method.equals("POST") && url.matches(".*/albums/\\d+/photos/")) {
                await(mAddGate);
            }
            return super.sendRequest(method, url, requestHeaders, body);
        }

        @Override
        public HTTPResponse putFile(String url, Map<String, String> requestHeaders, String filePath, String contentType, ProgressListener listener) throws HTTPException {
            // Counted before the failure check, so attempts that throw are counted too.
            mUploadAttempts.incrementAndGet();
            if (mFailUploads) {
                // Fails before waiting on the gate, so with mFailUploads set an upload never
                // blocks.
                throw new HTTPException("Network down", null);
            }
            await(mUploadGate);
            return super.putFile(url, requestHeaders, filePath, contentType, listener);
        }
    }

    private static class ContentsListener implements AlbumManager.AlbumContentsListener {
        /**
         * Volatile because the album callbacks set it on their own thread while waitFor polls it
         * from the test thread. Only the newest contents are kept.
         */
        volatile AlbumContents mContents;
        final AtomicInteger mProgressed = new AtomicInteger();

        @Override
        public void onAlbumContentsBeginUserRefresh(long albumId) {
        }

        @Override
        public void onAlbumContentsNewContent(long albumId, AlbumContents albumContents) {
            mContents = albumContents;
        }

        @Override
        public void onAlbumContentsEndUserRefresh(APIException error) {
        }

        @Override
        public void onAlbumContentsUploadsProgressed(long albumId) {
            mProgressed.incrementAndGet();
        }

        /**
         * Gives the first photo that still has an uploading part, or null. It throws
         * NullPointerException while mContents is unset, so callers check mContents or wait for it
         * first.
         */
        AlbumUploadingPhoto uploadingPhoto() {
            for (AlbumPhoto photo : mContents.getPhotos()) {
                if (photo.getUploadingPhoto() != null) {
                    return photo.getUploadingPhoto();
                }
            }
            return null;
        }

        AlbumServerPhoto serverPhoto() {
            for (AlbumPhoto photo : mContents.getPhotos()) {
                if (photo.getServerPhoto() != null) {
                    return photo.getServerPhoto();
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Both directories must be newly made: mkdirs returns false for one that already exists,
        // and then the assertion fails.
        mContext = RuntimeEnvironment.getApplication();
        mUploadsDir = new File(mContext.getFilesDir(), "uploads");
        mPhotosDir = new File(mContext.getFilesDir(), "photos");
        assertTrue(mUploadsDir.mkdirs() && mPhotosDir.mkdirs());

        // Larger than the upload size: a resized copy goes first, the original after it
        mJpeg = TestSupport.writeJpeg(new File(mContext.getCacheDir(), "gallery.jpg"), 2600, 1900);
    }

    @After
    public void letGo() {
        // Opening both gates lets any upload thread still waiting in await finish now instead of
        // running out its 10-second wait after the test.
        mHttpLib.mUploadGate.countDown();
        mHttpLib.mAddGate.countDown();
    }

    private MidaFenDB newMidaFenDB() throws Exception {
        // SQLiteDatabase.create(null) opens a new, empty in-memory database, so each call gives an
        // unrelated MidaFenDB.
        return new MidaFenDB(new AndroidSQLConnection(mContext, SQLiteDatabase.create(null)));
    }

    /**
     * Like PhotoFilesManager, takes the thumbnail out of the uploads dir into the photo cache.
     */
    private AlbumManager newAlbumManager(MidaFenAPI api, MidaFenDB db, UploadStateDB uploadStateDB) {
        // Records download requests instead of fetching anything, and moves a taken thumbnail
        // where the tests look for it.
        PhotoDownloadManager downloads = new PhotoDownloadManager() {
            @Override
            public void queuePhotoForDownload(String photoId, String photoUrl, boolean thumbnail, boolean highPriority) {
                mDownloadEvents.add("queue " + photoId);
            }

            @Override
            public void takePhotoThumbnailFile(String photoThumbnailId, String filePath) {
                mDownloadEvents.add("take " + photoThumbnailId + " " + filePath);
                // The rename both puts "<id>_thumb75.jpg" in the photos dir and removes the file
                // from the uploads dir, which waitUntilUploaded needs to find empty.
                assertTrue(new File(filePath).renameTo(new File(mPhotosDir, photoThumbnailId + "_thumb75.jpg")));
            }
        };
        return new AlbumManager(api, db, downloads, uploadStateDB, new DummyBackgroundTaskManager(),
                new AndroidFileSystemManager(), mUploadsDir.getPath(), new AndroidPhotoResizer());
    }

    private void upload(AlbumManager albumManager, long albumId) {
        // One gallery request for the 2600x1900 JPEG from setUp.
        albumManager.uploadPhotos(albumId, Collections.<PhotoUploadRequest>singletonList(new GalleryPhotoUploadRequest(mJpeg.getPath())));
    }

    private void waitUntilUploaded(final ContentsListener listener, final SQLiteDatabase uploadStateDb) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All must hold at once: a server photo whose original has finished, no photo
                // still uploading, an empty uploads dir and no rows left in uploading_photo.
                // Together they show that both the resized copy and the original went up and all
                // temporary state is gone.
                return listener.mContents != null && listener.serverPhoto() != null
                        && !listener.serverPhoto().getUploadingOriginal() && listener.uploadingPhoto() == null
                        && mUploadsDir.list().length == 0
                        && DatabaseUtils.queryNumEntries(uploadStateDb, "uploading_photo") == 0;
            }
        });
    }

    @Test
    public void galleryPhotoGoesFromUploadingToServerPhoto() throws Exception {
        AuthData authData = TestSupport.register(sServer, "2025550150");
        // This API uses mHttpLib, so the upload stops at the gates.
        MidaFenAPI api = new MidaFenAPI(mHttpLib, new NetworkStatusManager(), authData);
        final long albumId = api.createNewBlankAlbum("Uploads").getId();
        SQLiteDatabase uploadStateDb = SQLiteDatabase.create(null);
        AlbumManager albumManager = newAlbumManager(api, newMidaFenDB(), new UploadStateDB(new AndroidSQLConnection(mContext, uploadStateDb)));
        final ContentsListener listener = new ContentsListener();
        albumManager.addAlbumContentsListener(albumId, listener);
        // First contents must arrive before uploading; uploadingPhoto() below reads mContents
        // without checking it.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.mContents != null;
            }
        });

        upload(albumManager, albumId);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The photo reaches Uploading while putFile waits on mUploadGate, so no bytes have
                // gone yet and progress must still be 0.
                return listener.uploadingPhoto() != null
                        && listener.uploadingPhoto().getState() == AlbumUploadingPhoto.State.Uploading;
            }
        });
        final AlbumUploadingPhoto uploading = listener.uploadingPhoto();
        assertEquals(0.0f, uploading.getUploadProgress(), 0.0f);
        String thumbPath = uploading.getBitmapThumbPath();
        // The thumbnail file already exists before any upload finishes; its path is checked again
        // after the move.
        assertTrue(new File(thumbPath).length() > 0);

        // With the PUT let through, the add POST now stops at mAddGate, holding the photo in
        // AddingToAlbum with progress 1.0.
        mHttpLib.mUploadGate.countDown();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploading.getState() == AlbumUploadingPhoto.State.AddingToAlbum;
            }
        });
        assertEquals(1.0f, uploading.getUploadProgress(), 0.0f);
        assertTrue(listener.mProgressed.get() > 0);

        // Releasing the add turns the uploading photo into a server photo.
        mHttpLib.mAddGate.countDown();
        waitUntilUploaded(listener, uploadStateDb);
        AlbumServerPhoto serverPhoto = listener.serverPhoto();
        assertEquals(authData.getUserId(), serverPhoto.getAuthor().getMemberId());
        // The first event is a take of the uploading thumbnail, so the thumbnail was reused and no
        // download was queued before it.
        assertEquals("take " + serverPhoto.getId() + " " + thumbPath, mDownloadEvents.get(0));
        assertTrue(new File(mPhotosDir, serverPhoto.getId() + "_thumb75.jpg").exists());
    }

    @Test
    public void pendingUploadIsFinishedByTheNextAlbumManager() throws Exception {
        AuthData authData = TestSupport.register(sServer, "2025550151");
        // The album is made with an ungated AndroidHTTPLib, so creating it never waits.
        long albumId = new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), authData).createNewBlankAlbum("Later").getId();
        MidaFenDB db = newMidaFenDB();
        SQLiteDatabase uploadStateDb = SQLiteDatabase.create(null);
        UploadStateDB uploadStateDB = new UploadStateDB(new AndroidSQLConnection(mContext, uploadStateDb));

        // Every PUT of this first AlbumManager throws, leaving the upload pending in the shared
        // databases and uploads dir.
        mHttpLib.mFailUploads = true;
        upload(newAlbumManager(new MidaFenAPI(mHttpLib, new NetworkStatusManager(), authData), db, uploadStateDB), albumId);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mHttpLib.mUploadAttempts.get() == 1;
            }
        });

        // A second AlbumManager over the same db and uploadStateDB, with an ungated HTTP lib, must
        // finish the pending upload without upload() being called again.
        AlbumManager restarted = newAlbumManager(new MidaFenAPI(new AndroidHTTPLib(), new NetworkStatusManager(), authData), db, uploadStateDB);
        ContentsListener listener = new ContentsListener();
        restarted.addAlbumContentsListener(albumId, listener);
        waitUntilUploaded(listener, uploadStateDb);
        assertTrue(new File(mPhotosDir, listener.serverPhoto().getId() + "_thumb75.jpg").exists());
    }

    /**
     * Records the statements and transaction calls.
     */
    private static class RecordingSQLConnection extends AndroidSQLConnection {
        /**
         * Records only update statements and transaction calls, in the order they happen.
         */
        final List<String> mCalls = new java.util.ArrayList<String>();

        RecordingSQLConnection(Context context, SQLiteDatabase db) {
            super(context, db);
        }

        @Override
        public void beginTransaction() {
            mCalls.add("begin");
            super.beginTransaction();
        }

        @Override
        public void setTransactionSuccesful() {
            mCalls.add("successful");
            super.setTransactionSuccesful();
        }

        @Override
        public void endTransaction() {
            mCalls.add("end");
            super.endTransaction();
        }

        @Override
        public void update(String sql) throws SQLException {
            mCalls.add(sql);
            super.update(sql);
        }
    }

    @Test
    public void version1DatabaseIsMigratedInOrderInOneTransaction() throws Exception {
        // In-memory database set up by hand as version 1 before UploadStateDB opens it.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        RecordingSQLConnection conn = new RecordingSQLConnection(mContext, db);
        // The migrations change values only, so version 1 had the same table
        conn.executeSQLScript("upload_state_db.sql");
        // One row gives the updates something to act on. The final DELETE must still leave the
        // table empty at version 3.
        db.execSQL("INSERT INTO uploading_photo (album_id, upload_strategy, upload_state, tmp_file) VALUES (1, 0, 2, '/tmp/x.jpg')");
        db.execSQL("PRAGMA user_version = 1");

        // The constructor runs the migration from version 1 to version 3.
        new UploadStateDB(conn);

        assertEquals(3, DatabaseUtils.longForQuery(db, "PRAGMA user_version", null));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "uploading_photo"));
        // The exact list proves the order: the strategy shift, then the state shift, then the
        // delete, and the version set last. All of it falls between begin and successful/end, so
        // the version change commits together with the data changes.
        assertEquals(Arrays.asList(
                "begin",
                "UPDATE uploading_photo SET upload_strategy = upload_strategy + 1",
                "UPDATE uploading_photo SET upload_state = upload_state + 1 WHERE upload_state >= 2",
                "DELETE FROM uploading_photo",
                "PRAGMA user_version = 3",
                "successful",
                "end"), conn.mCalls);
    }
}
