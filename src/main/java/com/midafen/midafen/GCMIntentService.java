/*
 * Handles Google Cloud Messaging deliveries inside an IntentService worker. Regular messages carry
 * a JSON payload in the "d" extra, which is parsed into a NotificationMessage and dispatched to a
 * NotificationHandler; parse failures are printed and the message dropped.
 */
package com.midafen.midafen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.midafen.shotvibelib.JSONException;
import com.midafen.shotvibelib.JSONObject;
import com.midafen.shotvibelib.NotificationMessage;

public class GCMIntentService extends IntentService {
    public GCMIntentService() {
        super("GcmIntentService");
    }

    /**
     * A missing "d" extra is ignored without error.
     */
    private void handleMessage(Bundle extras) {
        String jsonString = extras.getString("d");
        if (jsonString != null) {
            try {
                try {
                    JSONObject rpcJSON = JSONObject.Parse(jsonString);
                    NotificationMessage rpc = NotificationMessage.parseMessage(rpcJSON);

                    NotificationHandler notificationHandler = new NotificationHandler(this);
                    rpc.handle(notificationHandler);
                } catch (JSONException e) {
                    // Wraps JSON errors as ParseException so both kinds of failure reach the
                    // single catch below.
                    throw NotificationMessage.ParseException.FromJSONException(e);
                }

            } catch (NotificationMessage.ParseException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleMessage(extras);
            }
        }

        // Called on every path, whether or not the message was handled.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
