/*
 * Receives Firebase Cloud Messaging events. Each incoming message becomes Pinpoint notification
 * details, which go to a sound notification client. Each refreshed token goes to PinpointHelper
 * for registration.
 */
package com.pelvotec.zome.pushnotifications;

import android.util.Log;

import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.SoundNotificationClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.SoundPinpointNotificationReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d("PushNotifications", "Message: " + message.getData());

        // Builds a new Pinpoint manager for each message. This also replaces PinpointHelper's
        // shared manager and starts another token lookup.
        SoundNotificationClient client = PinpointHelper.createNotificationClient(getApplicationContext());

        NotificationDetails.NotificationDetailsBuilder builder = NotificationDetails.builder();
        builder.from(message.getFrom());
        builder.mapData(message.getData());
        builder.intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN");

        NotificationDetails details = builder.build();
        // Opening the notification goes to SoundPinpointNotificationReceiver, with the FCM open
        // action set above.
        details.setTargetClass(SoundPinpointNotificationReceiver.class);
        client.handleCampaignPush(details);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Registration is skipped inside PinpointHelper if no manager has been created yet in this
        // process.
        PinpointHelper.registerDeviceToken(token);
    }
}
