/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a system
 * notification that opens MainActivity when tapped. onMessageReceived reads the title and body and
 * passes them to sendNotification. sendNotification builds the tap intent and the notification,
 * creates the channel on Android O and later, and posts the notification.
 */
package com.lorrodor.electricbillspakistan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Extract message body from notification payload
        if (remoteMessage.getNotification() != null) {
            String messageBody = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();

            // Only messages with a notification block get this far; data-only messages produce no
            // notification here.
            sendNotification(title, messageBody);
        }
    }

    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task and brings it
        // forward instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = 0;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the fixed
        // request code 0 with the same intent means the same PendingIntent is reused for every
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The builder and the channel created below must share this id, or the notification has no
        // channel to post to on Android O and later.
        String channelId = "fcm_default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not duplicate it, so running this
            // for every message only registers it once.
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed ID of 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
