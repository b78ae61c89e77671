/*
 * Reminds the user of new camera photos with an hourly check. scheduleAlarm arms a one-shot alarm
 * that broadcasts to CameraNotificationAlarmReceiver. reportTimerFired counts camera-bucket images
 * whose DATE_ADDED is later than the check time stored in SharedPreferences, notifies when there
 * are any, stores the current time and arms the next alarm. The checks therefore run as a chain of
 * single alarms, and the stored time is the only state between runs.
 */
package com.midafen.midafen;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

/**
 * Checks the camera folder now and then, and reminds the user of new photos to share.
 */
public final class CameraNotificationManager {
    private static final String DEFAULT_CAMERA_BUCKET = "Camera";

    /**
     * Not a repeating alarm; each firing re-arms the next one.
     */
    private static final long ALARM_INTERVAL = AlarmManager.INTERVAL_HOUR;

    private static final String PREFS_NAME = "camera_notification";
    /**
     * Stored in seconds so it compares directly with DATE_ADDED in the query.
     */
    private static final String LAST_CHECK = "last_check"; // Seconds, like MediaStore's DATE_ADDED

    private static final String NOTIFICATION_TAG = "camera";
    /**
     * A fixed tag and id make a new reminder replace the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 0;

    private CameraNotificationManager() {
        throw new AssertionError("Instantiating utility class CameraNotificationManager");
    }

    /**
     * The gallery bucket name of the camera's photos, or "Camera" when no camera photo is known.
     */
    public static String getCameraBucketDisplayName(Context context) {
        // Takes the bucket name of any image whose path contains /DCIM/Camera/; with no sort
        // order, the first row returned decides.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
                MediaStore.Images.Media.DATA + " LIKE ?",
                new String[] { "%/DCIM/Camera/%" },
                null);

        if (cursor == null) {
            return DEFAULT_CAMERA_BUCKET;
        }

        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        return DEFAULT_CAMERA_BUCKET;
    }

    /**
     * Arms the alarm that calls reportTimerFired through CameraNotificationAlarmReceiver.
     */
    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, CameraNotificationAlarmReceiver.class);
        // The same request code and intent give the same PendingIntent each time, so
        // AlarmManager.set replaces any pending alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the alarm fires when the device is next awake.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + ALARM_INTERVAL, pendingIntent);
    }

    public static void reportTimerFired(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;

        // The first run only notes the time, so old photos never count as new
        if (prefs.contains(LAST_CHECK)) {
            // The default is never used, since the key was just checked.
            long lastCheck = prefs.getLong(LAST_CHECK, now);
            int numNewPhotos = countCameraPhotosAddedSince(context, lastCheck);
            if (numNewPhotos > 0) {
                showNotification(context, numNewPhotos);
            }
        }

        // Written even when nothing was new, so the next run counts only photos after this run;
        // commit writes it synchronously before re-arming.
        prefs.edit().putLong(LAST_CHECK, now).commit();

        scheduleAlarm(context);
    }

    private static int countCameraPhotosAddedSince(Context context, long timeSeconds) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.DATE_ADDED + " > ?",
                new String[] { getCameraBucketDisplayName(context), Long.toString(timeSeconds) },
                null);

        if (cursor == null) {
            return 0;
        }

        try {
            // Only the row count is needed, so no row is read.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private static void showNotification(Context context, int numNewPhotos) {
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping opens MainActivity, and setAutoCancel removes the notification on that tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // For 1 the singular text is used; for 3 it reads "You took 3 new photos. Share them!".
        String text = numNewPhotos == 1
                ? "You took a new photo. Share it!"
                : "You took " + numNewPhotos + " new photos. Share them!";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
    }
}
