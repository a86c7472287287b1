package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.amazonaws.mobileconnectors.pinpoint.internal.core.PinpointContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Client to handle campaign pushes. This client takes responsibility of
 * showing push notifications for Pinpoint campaigns on the device.
 */
public class SoundNotificationClient {
    private NotificationClient notificationClient;
    private Context context;
    private PinpointContext pinpointContext;
    private final AppUtil appUtil;

    /**
     * Default constructor.
     *
     * @param context {@link Context}
     */
    public SoundNotificationClient(NotificationClient notificationClient, Context context,
                                   PinpointContext pinpointContext) {
        this.notificationClient = notificationClient;
        this.context = context;
        this.pinpointContext = pinpointContext;
        appUtil = new AppUtil(context);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Resources getApplicationResources() {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager
                    .getResourcesForApplication(packageManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException ex) {
            // A null result makes getResourceId return 0 and getIconBitmap return null.
            return null;
        }
    }

    /**
     * Returns 0 when the resources cannot be loaded. That is the same value getIdentifier returns
     * for a missing resource, so callers test for 0.
     */
    private int getResourceId(String name, String type) {
        String packageName = context.getPackageName();
        Resources applicationResources = getApplicationResources();
        if(applicationResources == null)
            return 0;
        return applicationResources.getIdentifier(name, type, packageName);
    }

    /**
     * Handles displaying push notifications for the campaign.
     *
     * @param payload Information about the push.
     * @return The result of handling the push.
     */
    public final NotificationClient.CampaignPushResult handleCampaignPush(NotificationDetails payload) {
        payload.getFrom();
        final Bundle notificationData = payload.getBundle();
        final Class<?> launchActivity = payload.getTargetClass();

        // Pushes without a campaign id are left unhandled so another handler can process them.
        if (notificationData == null
                || !notificationData
                .containsKey("pinpoint.campaign.campaign_id")) {
            return NotificationClient.CampaignPushResult.NOT_HANDLED;
        }

        final Map<String, String> events = new HashMap<String, String>();
        events.put("campaign_id",
                notificationData.getString("pinpoint.campaign.campaign_id"));
        events.put("treatment_id",
                notificationData.getString("pinpoint.campaign.treatment_id"));
        events.put("campaign_activity_id",
                notificationData.getString("pinpoint.campaign.campaign_activity_id"));
        // This check runs before the silent-push check, so a silent push can still return
        // APP_IN_FOREGROUND.
        if (!this.pinpointContext.getPinpointConfiguration().getShouldPostNotificationsInForeground() && appUtil.isAppInForeground()) {
            return NotificationClient.CampaignPushResult.APP_IN_FOREGROUND;
        }

        if ("1".equalsIgnoreCase(notificationData
                .getString("pinpoint.notification.silentPush"))) {
            return NotificationClient.CampaignPushResult.SILENT;
        }

        // Because of the short-circuit, nothing is shown when notifications are disabled for the app.
        // Since showNotificationAsync always returns true, OPTED_OUT only comes from that case.
        if (notificationClient.areAppNotificationsEnabled() && showNotificationAsync(notificationData, launchActivity, events)) {
            return NotificationClient.CampaignPushResult.POSTED_NOTIFICATION;
        } else {
            return NotificationClient.CampaignPushResult.OPTED_OUT;
        }
    }

    /**
     * The notification is built and posted on a new thread, and this method always returns true,
     * so a POSTED_NOTIFICATION result means posting was started, not that it finished.
     */
    private boolean showNotificationAsync(final Bundle bundle, final Class<?> launchActivity,
                                          final Map<String, String> events) {
        final String title = bundle
                .getString("pinpoint.notification.title");
        final String body = bundle
                .getString("pinpoint.notification.body");
        final String sound = bundle
                .getString("pinpoint.notification.sound");
        final String campaignId = events.get("campaign_id");
        final String campaignActivityId = events
                .get("campaign_activity_id");
        // Derived from campaign id and activity id, so a repeat push for the same pair replaces
        // the earlier notification instead of stacking. A missing id becomes "null" in the string,
        // e.g. "c1:null".
        final int notificationId = (campaignId + ":" + campaignActivityId).hashCode();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PendingIntent pendingIntent = createPendingIntent(bundle, launchActivity, campaignId,
                        notificationId);
                Notification notification = buildNotification(title, body, sound, pendingIntent);
                // Auto-cancel removes the notification once the user taps it.
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }
        });
        thread.start();

        return true;
    }

    private Notification buildNotification(String title, String body, String sound,
                                           PendingIntent notificationIntent) {
        NotificationCompat.Builder notificationBuilder;

        // Notification channels exist only from Android O, so older versions use the builder
        // without a channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
        } else {
            getOrCreateNotificationChannel();
            // This id must match the one used in getOrCreateNotificationChannel, or the
            // notification is tied to a channel that was never set up.
            notificationBuilder = new NotificationCompat.Builder(context, "ZomePN");
        }

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentIntent(notificationIntent);
        int defaults = Notification.DEFAULT_VIBRATE;
        // Before Android O the sound is set on the notification itself instead of the channel
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (sound != null && !sound.isEmpty()) {
                int soundId = getResourceId(sound, "raw");
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
        }
        notificationBuilder.setDefaults(defaults);

        if (sound == null || sound.isEmpty()) {
            notificationBuilder.setSilent(true);
        }

        int iconId = getResourceId("icon_launcher", "mipmap");
        if (iconId != 0) {
            notificationBuilder.setLargeIcon(getIconBitmap(iconId));
        }

        int statusIconId = getResourceId("ic_status", "mipmap");
        // Falls back to the launcher icon when there is no status icon.
        notificationBuilder.setSmallIcon(statusIconId != 0 ? statusIconId : iconId);

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(body);
        notificationBuilder.setStyle(notificationStyle);
        notificationBuilder.setAutoCancel(true);

        return notificationBuilder.build();
    }

    /**
     * The channel is created only once. After that, the system keeps the channel's sound and
     * vibration, so later changes to them here have no effect.
     */
    private android.app.NotificationChannel getOrCreateNotificationChannel() {
        NotificationManager notificationManager = getNotificationManager();
        android.app.NotificationChannel channel = notificationManager
                .getNotificationChannel("ZomePN");
        if (channel == null) {
            channel = new android.app.NotificationChannel("ZomePN",
                    "Acme Notifications", NotificationManager.IMPORTANCE_HIGH);

            // On O and later, this sound comes from the channel and is fixed when the channel is
            // created. The per-push sound is used only before O.
            int soundId = getResourceId("notification_all", "raw");

            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setSound(uri, builder.build());
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * Create an intent for a push notification.
     *
     * @param bundle              Push Data passed from FCM/ADM.
     * @param campaignId          Campaign id put into the intent.
     * @param pendingIntentId     Request id put into the intent.
     * @param intentAction        Action for the intent
     * @param launchActivity      Target class of the intent.
     * @return {@link Intent}
     */
    protected final Intent createIntent(final Bundle bundle,
                                        String campaignId,
                                        int pendingIntentId,
                                        final String intentAction,
                                        Class<?> launchActivity) {

        // Simply create an intent to launch the given activity with the
        // campaign bundle data.
        final Intent intent = new Intent(context, launchActivity);
        // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the launch activity is reused
        // rather than stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(intentAction);
        intent.putExtras(bundle);
        intent.putExtra("from", "_campaign.opened_notification");
        // This is put after putExtras, so the explicit campaign id overrides any value copied from
        // the bundle.
        intent.putExtra("pinpoint.campaign.campaign_id", campaignId);
        intent.putExtra("requestId", pendingIntentId);
        // Restricts delivery to this app's own package.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * This function is to be used for creating a pending intent that will be
     * broadcast when the notification is opened by the user. It can be
     * overridden by users wishing to use different behavior.
     *
     * @param bundle         Push Data passed from FCM/ADM.
     * @param launchActivity Activity to start.
     * @param campaignId     Unique identifier for the current campaign.
     * @param pendingIntentId UniqueID of the PendingIntent
     * @return Pending intent
     */
    protected PendingIntent createPendingIntent(final Bundle bundle, Class<?> launchActivity,
                                                final String campaignId, final int pendingIntentId) {
        Intent intent = createIntent(bundle, campaignId, pendingIntentId,
                "com.amazonaws.intent.fcm.NOTIFICATION_OPEN", launchActivity);
        // The request code is the notification id, so each campaign/activity pair gets its own
        // PendingIntent and does not reuse another's extras. With FLAG_ONE_SHOT it can fire only
        // once; FLAG_IMMUTABLE, which Android 12 requires a choice of, keeps its intent as built.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                pendingIntentId,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Register the client with the receiver that handles the open broadcast.
        SoundPinpointNotificationReceiver.setNotificationClient(notificationClient);
        return pendingIntent;
    }

    private Bitmap getIconBitmap(int id) {
        Resources res = getApplicationResources();
        if(res == null)
            return null;
        return BitmapFactory.decodeResource(res, id);
    }
}
