/*
 * Builds the process-wide core objects at startup: the main-thread executor for the core library,
 * the image loader, Mixpanel, the API base URL, the HTTP library, network status and both
 * databases. The API, AlbumManager and PhoneContactsManager are built lazily from the stored
 * login, under this object's lock, and are cleared together by setAuthData and logout so that the
 * next getter rebuilds them. storeContainer and retrieveContainer pass objects between screens by
 * a random key held in an in-memory map.
 */
package com.midafen.midafen;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.DummyBackgroundTaskManager;
import com.midafen.shotvibelib.HTTPLib;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.shotvibelib.MidaFenDB;
import com.midafen.shotvibelib.NetworkStatusManager;
import com.midafen.shotvibelib.PhoneContactsManager;
import com.midafen.shotvibelib.SQLException;
import com.midafen.shotvibelib.ThreadUtil;
import com.midafen.shotvibelib.UploadStateDB;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Owns the app-wide core objects. The API, AlbumManager and PhoneContactsManager belong to the
 * current login: they are built on first use and dropped when the login changes.
 */
public class MidaFenApplication extends Application {
    /**
     * Null when no Mixpanel token is configured (system property "midafen.mixpanel_token").
     */
    public static MixpanelAPI Mixpanel = null;

    private static final String MIDAFEN_DB_NAME = "midafen.db";
    private static final String UPLOAD_STATE_DB_NAME = "upload_state.db";

    private HTTPLib mHTTPLib;
    private NetworkStatusManager mNetworkStatusManager;
    private MidaFenDB mMidaFenDB;
    private UploadStateDB mUploadStateDB;

    /**
     * Null until the first getter runs, and null again after the login changes.
     */
    private MidaFenAPI mMidaFenAPI = null;
    private AlbumManager mAlbumManager = null;
    private PhoneContactsManager mPhoneContactsManager = null;

    /**
     * Guarded by its own lock, not by this object's lock, so container calls never wait on the
     * login getters.
     */
    private final HashMap<String, Object> mContainers = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Core callbacks meant for the main thread are posted to its looper
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Core code that asks to run on the main thread has its Runnable posted to the main
        // looper.
        ThreadUtil.setMainThreadExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        });

        // The ImageLoader singleton may already be set up by an earlier Application in this process
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        // An empty token counts as no token, and Mixpanel stays null.
        String mixpanelToken = System.getProperty("midafen.mixpanel_token");
        if (mixpanelToken != null && mixpanelToken.length() > 0) {
            Mixpanel = MixpanelAPI.getInstance(this, mixpanelToken);
        } else {
            Mixpanel = null;
        }

        // Set before any MidaFenAPI is built in getMidaFenAPI; the system property overrides the
        // default.
        MidaFenAPI.setBaseUrl(System.getProperty("midafen.api_url", "https://api.app.example/"));

        mHTTPLib = new AndroidHTTPLib();
        mNetworkStatusManager = new NetworkStatusManager();
        // The same NetworkStatusManager is also passed to each MidaFenAPI built later.
        MidaFenAPI.setNetworkStatusManager(mNetworkStatusManager);

        // Both databases outlive any login; dropLoginObjects does not touch them.
        SQLiteDatabase midaFenDb = openOrCreateDatabase(MIDAFEN_DB_NAME, MODE_PRIVATE, null);
        SQLiteDatabase uploadStateDb = openOrCreateDatabase(UPLOAD_STATE_DB_NAME, MODE_PRIVATE, null);
        try {
            mMidaFenDB = new MidaFenDB(new AndroidSQLConnection(this, midaFenDb));
            mUploadStateDB = new UploadStateDB(new AndroidSQLConnection(this, uploadStateDb));
        } catch (SQLException e) {
            // The app cannot run without its databases, so a schema failure stops startup.
            throw new RuntimeException(e);
        }

        // Runs at every process start.
        CameraNotificationManager.scheduleAlarm(this);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public NetworkStatusManager getNetworkStatusManager() {
        return mNetworkStatusManager;
    }

    public boolean isLoggedIn() {
        // Reads the stored login, not mMidaFenAPI, so it is correct before any getter has run.
        return UserSettings.getAuthData(this) != null;
    }

    /**
     * Stores the new login. The next getAlbumManager() builds its objects with it.
     */
    public synchronized void setAuthData(AuthData authData) {
        UserSettings.setAuthData(this, authData);
        // The new login is stored first, so a rebuild after the drop reads it.
        dropLoginObjects();
    }

    public synchronized void logout() {
        UserSettings.logout(this);
        dropLoginObjects();
    }

    /**
     * Called only from synchronized methods, so a getter on another thread never sees a partly
     * cleared set. Callers that already hold an old AlbumManager keep using it.
     */
    private void dropLoginObjects() {
        mMidaFenAPI = null;
        mAlbumManager = null;
        mPhoneContactsManager = null;
    }

    private synchronized MidaFenAPI getMidaFenAPI() {
        if (mMidaFenAPI == null) {
            // Reads the stored login when it is built; the instance keeps that login until it is
            // dropped.
            mMidaFenAPI = new MidaFenAPI(mHTTPLib, mNetworkStatusManager, UserSettings.getAuthData(this));
        }
        return mMidaFenAPI;
    }

    public synchronized AlbumManager getAlbumManager() {
        if (mAlbumManager == null) {
            // The upload directory comes from the same PhotoFilesManager that is handed to
            // AlbumManager.
            PhotoFilesManager photoFilesManager = PhotoFilesManager.getInstance(this);
            mAlbumManager = new AlbumManager(
                    getMidaFenAPI(),
                    mMidaFenDB,
                    photoFilesManager,
                    mUploadStateDB,
                    new DummyBackgroundTaskManager(),
                    new AndroidFileSystemManager(),
                    photoFilesManager.getUploadsDir().getAbsolutePath(),
                    new AndroidPhotoResizer());
        }
        return mAlbumManager;
    }

    public synchronized PhoneContactsManager getPhoneContactsManager() {
        if (mPhoneContactsManager == null) {
            mPhoneContactsManager = new PhoneContactsManager(new AndroidPhoneContactsLib(this), getMidaFenAPI());
        }
        return mPhoneContactsManager;
    }

    /**
     * Keeps o in memory and returns a handle that can travel in an Intent or a Bundle.
     */
    public Container storeContainer(Object o) {
        String key = UUID.randomUUID().toString();
        synchronized (mContainers) {
            mContainers.put(key, o);
        }
        return new Container(key);
    }

    /**
     * Takes back the object of a handle. An unknown handle (e.g. after the process was restarted)
     * gives an empty list.
     */
    public Object retrieveContainer(Container c) {
        Object o = null;
        if (c != null) {
            synchronized (mContainers) {
                // Removing the entry makes a handle single-use: a second retrieve with the same
                // handle returns a new empty list.
                o = mContainers.remove(c.mKey);
            }
        }
        if (o == null) {
            // An empty list rather than null, so a handle that was lost or already used reads as
            // nothing.
            return new java.util.ArrayList<Object>();
        }
        return o;
    }

    /**
     * Only the key is parcelled; the object stays in this process's map, so a handle works only
     * while the process lives.
     */
    public static class Container implements Parcelable {
        private final String mKey;

        private Container(String key) {
            mKey = key;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mKey);
        }

        public static final Parcelable.Creator<Container> CREATOR = new Parcelable.Creator<Container>() {
            @Override
            public Container createFromParcel(Parcel source) {
                return new Container(source.readString());
            }

            @Override
            public Container[] newArray(int size) {
                return new Container[size];
            }
        };
    }
}
