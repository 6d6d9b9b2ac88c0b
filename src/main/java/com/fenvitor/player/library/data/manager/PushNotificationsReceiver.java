/*
 * Turns a broadcast that carries a "message" extra into a system notification whose tap opens
 * MainActivity with that text under MainActivity.KEY_PUSH_MESSAGE. A broadcast without the extra
 * is ignored. On Android O and later a notification channel is created first, because those
 * versions need a channel id. Earlier versions use the builder without a channel.
 */
package com.fenvitor.player.library.data.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;

/**
 * Receives GCM's push messages (com.google.android.c2dm.intent.RECEIVE) and posts a notification
 * that opens MainActivity with the message.
 */
public class PushNotificationsReceiver extends BroadcastReceiver {

    private static final String KEY_MESSAGE = "message";
    private static final String CHANNEL_ID = "push";
    /**
     * Every push posts under this one fixed id, so a new push replaces the previous notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(KEY_MESSAGE);
        if (message == null) {
            return;
        }
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra(MainActivity.KEY_PUSH_MESSAGE, message);
        // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP hands the
        // intent to a MainActivity already on top instead of creating another one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each push reuses the same PendingIntent and
        // swaps in the latest extras. So tapping the notification opens the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one; Android keeps
            // the existing channel and only updates its name.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.cfg_app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // With autoCancel set, the notification is removed once the user taps it.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.cfg_app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
