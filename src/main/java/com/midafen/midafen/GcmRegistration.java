/*
 * setupGcm compares the cached registration with the current app version and user id. On any
 * mismatch it starts a new thread that gets an id from GoogleCloudMessaging, sends it to the
 * server through the API, and only then caches it. Because the cache is written last, a failure in
 * either step leaves it unchanged and the next call tries again. An app upgrade or a different
 * login also triggers a new registration.
 */
package com.midafen.midafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.MidaFenAPI;

import java.io.IOException;

/**
 * Registers the device for push messages and tells the server its registration id.
 */
public final class GcmRegistration {
    private static final String TAG = "GcmRegistration";

    private static final String SENDER_ID = "000000000000";

    private static final String PREFS_NAME = "gcm_registration";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    private static final String PROPERTY_USER_ID = "user_id";

    private GcmRegistration() {
        throw new AssertionError("Instantiating utility class GcmRegistration");
    }

    /**
     * Cheap when this app version has already sent its id for the logged in user. Otherwise
     * registers in the background; a failure is retried at the next call.
     */
    public static void setupGcm(Context context, final MidaFenAPI api) {
        // The application context is used because the background thread can outlive the caller's
        // activity.
        final Context appContext = context.getApplicationContext();
        final int appVersion = getAppVersion(appContext);
        // Read on the caller's thread, so the id cached later belongs to the user who was logged
        // in when setupGcm was called.
        final long userId = api.getAuthData().getUserId();

        SharedPreferences prefs = getPreferences(appContext);
        // The defaults (null, Integer.MIN_VALUE, -1) stand for missing entries, so a first run
        // fails this test and goes on to register.
        if (prefs.getString(PROPERTY_REG_ID, null) != null
                && prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) == appVersion
                && prefs.getLong(PROPERTY_USER_ID, -1) == userId) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
                    String registrationId = gcm.register(SENDER_ID);

                    api.registerDevicePush(registrationId);

                    // Written only after the server accepted the id; commit writes synchronously,
                    // which is acceptable on this worker thread.
                    getPreferences(appContext).edit()
                            .putString(PROPERTY_REG_ID, registrationId)
                            .putInt(PROPERTY_APP_VERSION, appVersion)
                            .putLong(PROPERTY_USER_ID, userId)
                            .commit();
                    Log.i(TAG, "Registered for push messages");
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed", e);
                } catch (APIException e) {
                    Log.e(TAG, "Sending the push registration failed", e);
                }
            }
        }).start();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            // The versionCode is part of the cache key, so a new build with a new versionCode
            // registers again.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there
            throw new RuntimeException(e);
        }
    }
}
