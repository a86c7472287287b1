/*
 * Sets up an Amazon Pinpoint manager from the app's AWS configuration and Cognito caching
 * credentials, then fetches the Firebase instance ID token and hands it to Pinpoint's notification
 * client. The manager and an optional TokenCallback sit in static fields shared by every caller,
 * so setTokenCallback must run before a token arrives if the callback is to hear about it.
 * initialize starts the AWS mobile client and builds the manager. createNotificationClient builds
 * a fresh manager on each call and wraps its notification client for sound handling. Both the
 * Firebase lookup and new-token events register through registerDeviceToken.
 */
package com.pelvotec.zome.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.internal.core.PinpointContext;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.SoundNotificationClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PinpointHelper {
    /**
     * Replaced on every initialize or createNotificationClient call, and registerDeviceToken reads
     * whichever instance was stored last.
     */
    private static PinpointManager pinpointManager;
    private static TokenCallback tokenCallback;

    public static void setTokenCallback(TokenCallback callback) {
        tokenCallback = callback;
    }

    private static PinpointManager createPinpointManager(Context context) {
        AWSConfiguration configuration = new AWSConfiguration(context);
        PinpointConfiguration pinpointConfiguration = new PinpointConfiguration(context, new CognitoCachingCredentialsProvider(context, configuration), configuration);
        PinpointManager pinpointManager = new PinpointManager(pinpointConfiguration);

        // The token lookup is asynchronous, so registration happens later in this listener,
        // against the static field rather than the local manager built here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    PinpointHelper.registerDeviceToken(task.getResult().getToken());
                    return;
                }

                // On failure the exception message is logged, and registerDeviceToken is still
                // called, with an empty string.
                Log.d("PushNotificationsPlugin", "PushNotification: Exception getting FBInstanceId: " + task.getException().getMessage());
                PinpointHelper.registerDeviceToken("");
            }
        });

        return pinpointManager;
    }

    public static SoundNotificationClient createNotificationClient(Context context) {
        pinpointManager = createPinpointManager(context);

        NotificationClient client = pinpointManager.getNotificationClient();
        PinpointContext pinpointContext = pinpointManager.getPinpointContext();

        return new SoundNotificationClient(client, context, pinpointContext);
    }

    public static void initialize(Context context) {
        AWSConfiguration configuration = new AWSConfiguration(context.getApplicationContext());
        AWSMobileClient.getInstance().initialize(context.getApplicationContext(), configuration, new Callback<UserStateDetails>() {
                    @Override
                    public void onResult(UserStateDetails userStateDetails) {
                        Log.i("PushNotificationsPlugin", "Initialised AWS Client: " + userStateDetails.getUserState().toString());
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("PushNotificationsPlugin", "Initialised AWS Client error.", e);
                    }
                });

        // Uses the application context, as the AWS client initialisation above does.
        pinpointManager = PinpointHelper.createPinpointManager(context.getApplicationContext());
    }

    /**
     * Synchronized because both the Firebase completion listener and the messaging service's
     * onNewToken reach it. It returns without registering while no manager has been stored. The
     * callback receives the current endpoint ID, not the token argument.
     */
    public static synchronized void registerDeviceToken(String token) {
        if (pinpointManager == null) {
            return;
        }

        if (tokenCallback != null) {
            tokenCallback.onToken(pinpointManager.getTargetingClient().currentEndpoint().getEndpointId());
        }

        Log.d("PushNotificationsPlugin", "Registering push notifications token: " + token);
        pinpointManager.getNotificationClient().registerDeviceToken(token);
    }
}
