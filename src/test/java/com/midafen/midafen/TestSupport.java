/*
 * Holds the helpers the tests build on. They start the server and point the app at it, and
 * register and log in users through the real API. They run the main looper until a condition
 * holds, open albums, and write and upload JPEGs. They also provide content providers registered
 * under the real authorities, so the app's queries reach them. The waiting helpers pair looper
 * idling with real sleeps: main-thread callbacks run only when the looper is idled, while the
 * app's own threads advance only in wall time.
 */
package com.midafen.midafen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.stubserver.MidaFenStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the API server stand-in, users registered through the real API, and
 * waiting for work that the app's own threads finish.
 */
public final class TestSupport {
    /**
     * Private, so the class is used only through its static members.
     */
    private TestSupport() {
    }

    /**
     * Starts the server and points the app at it. ServerTest calls it from @BeforeClass: the
     * application reads the setting when it is created, before each test.
     */
    public static MidaFenStubServer startServer() throws Exception {
        // The base URL is read after start, so it reflects the address the running server reports.
        MidaFenStubServer server = new MidaFenStubServer(0);
        server.start();
        // A JVM-wide property. Each test class's startServer overwrites it, so the app points at
        // the server of the class now running.
        System.setProperty("midafen.api_url", server.getBaseUrl());
        return server;
    }

    /**
     * Registers the phone number (US) with the SMS code the server sent.
     */
    public static AuthData register(MidaFenStubServer server, String phoneNumber) throws Exception {
        AndroidHTTPLib httpLib = new AndroidHTTPLib();
        // The server records the SMS code it sends for this request, and the code is read back
        // immediately after.
        MidaFenAPI.SMSConfirmationToken token = MidaFenAPI.authorizePhoneNumber(httpLib, phoneNumber, "US", "test", null);
        // getLastSmsCode gives the most recent code, so registrations must run one at a time for
        // each code to pair with its own request.
        return MidaFenAPI.confirmSMSCode(httpLib, token, server.getLastSmsCode());
    }

    /**
     * Logs the app in as a newly registered user, past the welcome screen, as the app-init page
     * and the welcome button would.
     */
    public static MidaFenApplication logIn(MidaFenStubServer server, String phoneNumber) throws Exception {
        MidaFenApplication app = (MidaFenApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MainActivity.SHOW_WELCOME_SCREEN_PREF, false).commit();
        // Each call registers a new user, so tests that use different phone numbers do not share
        // albums or profiles.
        app.setAuthData(register(server, phoneNumber));
        return app;
    }

    /**
     * Runs the main looper (and its clock) until the condition holds; fails after 10 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds each idle 25 ms of looper time and then sleep 25 ms of real time, giving 10 s
        // of each. The condition is checked after each idle, so one that already holds costs a
        // single 25 ms idle and no sleep.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // Reached only when all 400 checks were false.
        fail("Timed out waiting");
    }

    /**
     * Opens the album as MainActivity's list does.
     */
    public static AlbumActivity openAlbum(long albumId) {
        // setup() takes the activity through create, start and resume, though its contents may
        // still be loading.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra(AlbumActivity.ALBUM_ID, albumId);
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    /**
     * Opens the album as MainActivity's list does and waits for its contents (the name as title).
     */
    public static AlbumActivity openAlbum(long albumId, final String name) throws Exception {
        final AlbumActivity activity = openAlbum(albumId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The action bar title turns to the album's name once its contents have loaded,
                // which is the signal this waits for.
                return name.equals(activity.getSupportActionBar().getTitle());
            }
        });
        return activity;
    }

    /**
     * Writes a JPEG without EXIF data (so without an orientation tag).
     */
    public static File writeJpeg(File file, int width, int height) throws IOException {
        // Missing parent directories are created first, because ImageIO.write cannot create a file
        // in a directory that does not exist.
        file.getParentFile().mkdirs();
        // A fresh TYPE_INT_RGB image is all black, and ImageIO's JPEG writer adds no EXIF block.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Writes a small JPEG (64 x 48) to the file.
     */
    public static File writeJpeg(File file) throws IOException {
        return writeJpeg(file, 64, 48);
    }

    /**
     * Adds count photos to the album as the API's user, one request each, so each has its own
     * date added.
     */
    public static void addPhotos(MidaFenAPI api, long albumId, int count) throws Exception {
        // One 40 x 30 file in the cache directory is written on each call and uploaded for every
        // photo.
        File jpeg = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server-photo.jpg"), 40, 30);
        // Ids are reserved in one request, and then each photo is uploaded and added on its own.
        // With a count of 0, nothing is uploaded.
        for (String photoId : api.reservePhotoIds(count)) {
            api.uploadPhoto(photoId, jpeg.getPath(), false, null);
            api.albumAddPhotos(albumId, Collections.singletonList(photoId));
        }
    }

    /**
     * Stands in for the device's MediaStore images table (the gallery), which Robolectric lacks.
     * Call install() in the test, then addImage() for each gallery photo.
     */
    public static class MediaStoreImages extends EmptyProvider {
        /**
         * Set in onCreate, so each provider instance starts with an empty gallery.
         */
        private SQLiteDatabase mDb;

        public static void install() {
            // Registers the provider under MediaStore's authority, so the app's MediaStore queries
            // and inserts reach this class.
            Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        }

        /**
         * Writes a small JPEG at path and adds it to the gallery folder bucketId.
         */
        public static void addImage(File path, long bucketId, String bucketName, long dateTakenMillis) throws IOException {
            writeJpeg(path, 8, 6);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path.getPath());
            values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds. For example, 90000
            // ms gives DATE_ADDED 90 and DATE_TAKEN 90000.
            values.put(MediaStore.Images.Media.DATE_ADDED, dateTakenMillis / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMillis);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory SQLite database, which lives only as long as this
            // provider.
            mDb = SQLiteDatabase.create(null);
            // Only the columns that addImage fills exist, and _ID auto-increments as the row id.
            mDb.execSQL("CREATE TABLE images (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaStore.Images.Media.DATA + " TEXT, " + MediaStore.Images.Media.BUCKET_ID + " INTEGER, "
                    + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT, " + MediaStore.Images.Media.DATE_ADDED + " INTEGER, "
                    + MediaStore.Images.Media.DATE_TAKEN + " INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored: every query goes to the one images table with the caller's
            // projection, selection and sort order, so asking for a column outside the table fails
            // the query.
            return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI, so row 3 gives that URI ending in /3. A
            // failed insert, which SQLite reports as -1, appends -1.
            return ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
        }

        /**
         * MediaStore.scanFile ("scan_file", arg the path), which starting ACTION_IMAGE_CAPTURE with
         * a file:// EXTRA_OUTPUT calls below target SDK 30. The answer keeps the file URI, so the
         * camera's output is that file.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle result = new android.os.Bundle();
            // Every method name gets the same answer: arg is taken as a path and returned as a
            // file URI under EXTRA_STREAM.
            result.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }
    }

    /**
     * Stands in for the device address book (its phone numbers). Call install() in the test.
     */
    public static class AddressBook extends EmptyProvider {
        /**
         * Static because Robolectric creates the provider instance itself, and install sets the
         * array before registering the class.
         */
        private static String[] sNamesAndNumbers;

        /**
         * Installs the address book of these contacts: a name, then its number, for each.
         */
        public static void install(String... namesAndNumbers) {
            sNamesAndNumbers = namesAndNumbers;
            Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has only the display name and number columns. The uri, projection,
            // selection and sort order are ignored, so every query returns all contacts.
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
            // Steps by two over name and number pairs, so four entries give two rows. A trailing
            // name with no number throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < sNamesAndNumbers.length; i += 2) {
                cursor.addRow(new Object[] { sNamesAndNumbers[i], sNamesAndNumbers[i + 1] });
            }
            return cursor;
        }
    }

    /**
     * A provider that holds nothing, for the stand-ins above to fill in.
     */
    public abstract static class EmptyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are dropped and return null unless a subclass overrides this, as
            // MediaStoreImages does. query is left for each subclass to supply.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Clicks the activity's button with this text, as layouts' android:onClick buttons have no id.
     */
    public static void clickButton(android.app.Activity activity, int textId) {
        // The label comes from the string resource, so the match follows the text the current
        // configuration resolves.
        String text = activity.getString(textId);
        android.widget.Button button = findView(activity.getWindow().getDecorView(), android.widget.Button.class, text);
        // fail throws, so performClick is never reached with a null button.
        if (button == null) {
            fail("No button " + text);
        }
        button.performClick();
    }

    /**
     * The first view of the type under root, depth first; with a text, only a TextView showing it.
     */
    public static <T extends android.view.View> T findView(android.view.View root, Class<T> type, String text) {
        // With a text, the matched view is cast to TextView, so the type must then be a TextView
        // subclass. The text must match exactly, case included.
        if (type.isInstance(root) && (text == null || text.equals(((android.widget.TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // Children are searched in order, and the first hit returns at once, giving a
            // depth-first, pre-order result.
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
