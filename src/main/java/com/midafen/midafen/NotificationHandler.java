/*
 * Turns push messages into app work. Each handler first drops the message when no user is logged
 * in, then posts the album refresh to the main thread's Handler. A photos-added message also shows
 * a system notification that opens that album. Both handlers run on the caller's thread up to the
 * post.
 */
package com.midafen.midafen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.midafen.shotvibelib.NotificationMessage;

/**
 * Acts on push messages. Called on GCMIntentService's worker thread; the AlbumManager is reached
 * on the main thread. Messages are ignored while logged out.
 */
public class NotificationHandler implements NotificationMessage.NotificationHandler {
    /**
     * Paired with the album id as the notify key, so album notifications can't replace this app's
     * notifications that use another tag with the same number.
     */
    private static final String ALBUM_NOTIFICATION_TAG = "album";

    private final Context mContext;
    private final MidaFenApplication mApplication;
    private final Handler mMainHandler;

    public NotificationHandler(Context context) {
        // The application context is used rather than the caller's, so this object can outlive a
        // service or activity. The cast requires the app's Application class to be
        // MidaFenApplication.
        mContext = context.getApplicationContext();
        mApplication = (MidaFenApplication) mContext;
        // Bound to the main looper whatever thread builds this object, so posted work always runs
        // on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void handleAlbumListSync() {
        // The login check runs on the calling thread, before anything is posted.
        if (!mApplication.isLoggedIn()) {
            return;
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mApplication.getAlbumManager().refreshAlbumList(false);
            }
        });
    }

    @Override
    public void handlePhotosAdded(final long albumId, String albumName, String authorNickname, int numPhotos) {
        if (!mApplication.isLoggedIn()) {
            return;
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mApplication.getAlbumManager().refreshAlbumContents(albumId, false);
            }
        });

        // The album id travels to AlbumActivity under this extra key.
        Intent intent = new Intent(mContext, AlbumActivity.class);
        intent.putExtra("com.midafen.midafen.ALBUM_ID", albumId);

        // The request code keeps each album's PendingIntent (and its extras) separate
        PendingIntent pendingIntent = TaskStackBuilder.create(mContext)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent((int) albumId, PendingIntent.FLAG_UPDATE_CURRENT);

        // For example, nickname X with 1 photo gives "X added 1 photo", and with 3 gives "X added
        // 3 photos".
        String text = authorNickname + " added " + numPhotos + (numPhotos == 1 ? " photo" : " photos");

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(albumName)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per album; a new message replaces the album's previous one
        notificationManager.notify(ALBUM_NOTIFICATION_TAG, (int) albumId, builder.build());
    }
}
