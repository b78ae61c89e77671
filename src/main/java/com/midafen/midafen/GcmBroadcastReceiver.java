/*
 * Hands every received push intent to GCMIntentService through WakefulBroadcastReceiver, so the
 * device stays awake while the service runs.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // setComponent returns the same intent, now aimed only at GCMIntentService in this
        // package.
        startWakefulService(context, intent.setComponent(comp));
        // Reports the broadcast as handled to the sender of an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
