/*
 * Receives an alarm broadcast and reports to CameraNotificationManager, with the receiving
 * context, that the timer fired.
 */
package com.midafen.midafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraNotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CameraNotificationManager.reportTimerFired(context);
    }
}
