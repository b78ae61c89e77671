/*
 * Checks the alarm-driven notice of new camera photos, without the test server. An alarm aimed at
 * CameraNotificationAlarmReceiver is already scheduled when the test starts, and each firing must
 * schedule it again. Per the test, a firing notifies only about camera-folder images newer than a
 * time noted at an earlier firing. An old camera photo and a new photo in Downloads produce
 * nothing. A new camera photo produces one notification that opens MainActivity.
 */
package com.midafen.midafen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraNotificationTest {
    /**
     * A date-taken far earlier than the test run, so the image counts as old.
     */
    private static final long YEAR_2000 = 946684800000L;

    @Test
    public void theAlarmNotifiesOfNewCameraPhotosOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.MediaStoreImages.install();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // An old photo in the camera bucket, present before any firing.
        TestSupport.MediaStoreImages.addImage(new File(dcim, "Camera/old.jpg"), 1, "Camera", YEAR_2000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(CameraNotificationAlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The first firing only notes the time; the second finds nothing new
        fire(alarms);
        fire(alarms);
        assertEquals(0, notifications.size());

        // A day ahead of the clock, so both new images are later than any time the earlier firings
        // could have noted.
        long later = System.currentTimeMillis() + 24 * 3600 * 1000L;
        TestSupport.MediaStoreImages.addImage(new File(dcim, "Camera/new.jpg"), 1, "Camera", later);
        // Same time but in the Download bucket. The single notification below shows that
        // non-camera images are ignored.
        TestSupport.MediaStoreImages.addImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new.jpg"), 2, "Download", later);
        fire(alarms);

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The singular text matches the one new camera photo.
        assertEquals("You took a new photo. Share it!", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    /**
     * Fires the armed alarm and checks that it was armed again.
     */
    private static void fire(ShadowAlarmManager alarms) {
        // The alarm is taken before firing so its trigger time can be compared with the re-armed
        // one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        // Runs the receiver's main-thread work before the alarms are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Exactly one alarm must be pending again, and it must not trigger earlier than the one
        // just fired.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= alarm.triggerAtTime);
    }
}
