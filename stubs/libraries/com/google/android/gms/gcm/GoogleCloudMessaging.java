/*
 * Stand-in for Google Cloud Messaging (Play services): reads the type of a received message and
 * hands out a stable registration id without any network. The messages themselves are
 * broadcast by the host (com.google.android.c2dm.intent.RECEIVE with the payload in extras).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    // Holds no state, so a fresh one per call is fine.
    public static GoogleCloudMessaging getInstance(Context context) {
        // Play services' getInstance returns one shared instance; this stub builds a new object on
        // every call.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Null unless the intent is a received message; then its "message_type" extra, or
     * MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Returns this app's registration id for the senders, derived from the package name, so it
     * is the same on every call.
     */
    public String register(String... senderIds) throws IOException {
        String key = mContext.getPackageName() + "/" + TextUtils.join(",", senderIds);
        return "stand-in-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
    }
}
