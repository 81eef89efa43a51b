/*
 * Checks that MyFirebaseMessagingService posts a notification only for a message with notification
 * fields, on the default FCM channel, with a tap that opens MainActivity.
 */
package com.lorrodor.electricbillspakistan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void notificationMessageIsShownOnTheDefaultChannelAndOpensTheMainScreen() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message that carries only data must post no notification.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("reference", "0112345678901");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // These keys form the notification part; the title and body become the notification's
        // title and text.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "New bill");
        bundle.putString("gcm.n.body", "Your December bill is out");
        service.onMessageReceived(new RemoteMessage(bundle));

        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("New bill", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your December bill is out", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved Intent of the content intent shows which screen a tap opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
