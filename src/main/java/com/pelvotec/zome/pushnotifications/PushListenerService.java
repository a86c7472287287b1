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

        Log.d("PushNotifications", "Message: " + message.h());

        // Each message builds a new client, and createNotificationClient also replaces the shared
        // manager in PinpointHelper, so later token registrations use it.
        SoundNotificationClient client = PinpointHelper.createNotificationClient(getApplicationContext());

        NotificationDetails.NotificationDetailsBuilder builder = NotificationDetails.d();
        builder.a(message.i());
        builder.a(message.h());
        builder.b("com.amazonaws.intent.fcm.NOTIFICATION_OPEN");

        NotificationDetails details = builder.a();
        details.a(SoundPinpointNotificationReceiver.class);
        // The receiver class is attached to the details before they are handed to the client.
        client.a(details);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is ignored if PinpointHelper has no manager yet.
        PinpointHelper.registerDeviceToken(token);
    }
}
