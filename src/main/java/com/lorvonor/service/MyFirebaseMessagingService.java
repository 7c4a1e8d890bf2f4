/*
 * Receives Firebase Cloud Messaging callbacks and logs each incoming message. When a message
 * carries a notification payload, it posts a system notification with the body text, which opens
 * the main activity when tapped. Each refreshed registration token is kept in the static token
 * field, which any code in the process can also set through setToken.
 */
package com.lorvonor.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvonor.utils.TR;
import com.lorvonor.utils.TivicloudString;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Written by onNewToken and by setToken; it is static, so every instance of the service and
     * any caller in the process share one value.
     */
    static String token;
    public static void setToken(String token){
        MyFirebaseMessagingService.token = token;
    }

    /**
     * The two checks are independent, so a message with both a data payload and a notification
     * payload runs both branches in turn.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token: " + token);

        setToken(token);
        sendTokenToServer(token);
    }

    /**
     * The notification ID is the fixed value 0 and the request code is 0, so a new notification
     * replaces the one still showing rather than stacking. FLAG_ONE_SHOT lets the tap intent fire
     * only once.
     */
    private void showNotification(String body){
        Intent intentMenu = new Intent();
        intentMenu.setClassName(this, TivicloudString.main_activity);
        // If the main activity is already in the task, the activities above it are finished and it
        // comes to the front.
        intentMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentMenu, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"fcm_default_channel")
                        .setSmallIcon(TR.drawable.gg_float_icon)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID must match the one given to the builder above. Creating a channel
            // whose ID already exists does not add a second channel, so repeating this on every
            // call is harmless.
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void handleDataPayload() {

    }
    private void sendTokenToServer(String token) {
    }
}
