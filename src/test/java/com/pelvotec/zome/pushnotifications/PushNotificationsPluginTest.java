/*
 * Exercises the push notification plugin under Robolectric with the Pinpoint SDK. After start, the
 * Pinpoint endpoint id is reported to Dart on "pushNotifications" as setDeviceToken and is then
 * answered by getToken. A new FCM token is registered only while PinpointHelper's static
 * pinpointManager is set. A campaign push in the background posts a notification whose tap goes
 * through SoundPinpointNotificationReceiver to a deep link, and deep links on incoming intents are
 * held for "pushNotifications/events" until Dart listens. Several tests read or overwrite
 * pinpointManager by reflection, so they depend on that field's name and on it being shared static
 * state.
 */
package com.pelvotec.zome.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.SoundNotificationClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.SoundPinpointNotificationReceiver;
import com.pelvotec.zome.AppTest;
import com.pelvotec.zome.launcher.Reply;
import com.pelvotec.zome.launcher.Session;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotificationsPluginTest extends AppTest {
    private static Map<String, String> campaign(String... more) {
        Map<String, String> data = new HashMap<>(Map.of(
                "pinpoint.campaign.campaign_id", "spring",
                "pinpoint.campaign.treatment_id", "0",
                "pinpoint.campaign.campaign_activity_id", "a1",
                "pinpoint.notification.title", "Spring",
                "pinpoint.notification.body", "New sounds"));
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        return data;
    }

    /**
     * The messages the app recorded on the "pushNotifications" channel; token reports show up here
     * as setDeviceToken calls.
     */
    private List<Session.Message> tokens() {
        return app.on("pushNotifications");
    }

    @Test
    public void theEndpointIdReachesDartOnceTheTokenRequestEndsAndGetTokenAnswersIt() throws Exception {
        app.start(null);
        // Waits for the report from start, so that reported marks where the next plugin's own
        // report will land.
        app.settleUntil(() -> !tokens().isEmpty(), 5000);
        int reported = tokens().size();
        // A fresh messenger with the app as its DartListener carries a new plugin instance, so its
        // token request can be watched from the beginning.
        BinaryMessenger messenger = new BinaryMessenger();
        messenger.setDartListener(app);
        new PushNotificationsPlugin(app.activity(), messenger);
        Reply before = new Reply(null);
        messenger.call("pushNotifications", "getToken", null, before);
        // getToken answers null while this plugin's token request has not ended.
        assertNull(before.value);

        // FCM can't be reached here, so an empty token is registered.
        app.settleUntil(() -> tokens().size() > reported, 5000);
        Session.Message token = tokens().get(reported);
        assertEquals("setDeviceToken", token.method);
        PinpointManager manager = ReflectionHelpers.getStaticField(PinpointHelper.class, "pinpointManager");
        // The payload is the Pinpoint endpoint id, not the device token, which is the empty
        // string.
        assertEquals(manager.getTargetingClient().currentEndpoint().getEndpointId(), token.payload);
        assertEquals("", manager.getNotificationClient().getDeviceToken());
        Reply after = new Reply(null);
        messenger.call("pushNotifications", "getToken", null, after);
        // Once reported, getToken answers the same endpoint id.
        assertEquals(token.payload, after.value);
    }

    @Test
    public void aNewFcmTokenIsRegisteredOnlyOnceAManagerExists() throws Exception {
        app.start(null);
        app.settleUntil(() -> !tokens().isEmpty(), 5000);
        int reported = tokens().size();
        PushListenerService service = Robolectric.buildService(PushListenerService.class).create().get();
        // With a manager present, the new token is reported once more to Dart and stored in the
        // notification client.
        service.onNewToken("fcm-token");
        app.settle(50);
        assertEquals(reported + 1, tokens().size());
        PinpointManager manager = ReflectionHelpers.getStaticField(PinpointHelper.class, "pinpointManager");
        assertEquals("fcm-token", manager.getNotificationClient().getDeviceToken());

        // Clearing the static manager by reflection imitates a token arriving before Pinpoint is
        // set up; the report count must then stay the same.
        ReflectionHelpers.setStaticField(PinpointHelper.class, "pinpointManager", null);
        service.onNewToken("too-early");
        app.settle(50);
        assertEquals(reported + 1, tokens().size());
    }

    @Test
    public void aCampaignPushInTheBackgroundPostsANotificationThatOpensThroughTheReceiver() throws Exception {
        app.start(null);
        // Backgrounding first matters, because a campaign push while in the foreground posts
        // nothing, as the foreground test below shows.
        app.home();
        app.push(campaign());
        app.settleUntil(() -> !app.notifications().isEmpty(), 5000);
        Notification notification = app.notifications().get(0);
        assertEquals("ZomePN", notification.getChannelId());
        assertEquals("Spring", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New sounds", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The small icon must be the app's mipmap "ic_status", looked up by name in the app's
        // package.
        assertEquals(app.activity().getResources().getIdentifier("ic_status", "mipmap", app.activity().getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The content intent must target the receiver and carry the push data, shown here by the
        // campaign id.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SoundPinpointNotificationReceiver.class.getName(), open.getComponent().getClassName());
        assertEquals("spring", open.getStringExtra("pinpoint.campaign.campaign_id"));
        // Android 12 and later refuse a pending intent that names neither mutability flag.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void tappingOpensThePushsDeepLinkThroughTheNotificationClient() throws Exception {
        app.start(null);
        // Listening before the tap lets the deep link that the tap produces arrive as an event.
        app.listen("externalDeepLink");
        app.home();
        app.push(campaign("pinpoint.deeplink", "zome://promo"));
        app.settleUntil(() -> !app.notifications().isEmpty(), 5000);
        app.tap();
        // The deep link from the push's data comes back as a deepLink event on externalDeepLink.
        assertEquals(Map.of("event", "deepLink", "deepLink", "zome://promo"), app.on("externalDeepLink").get(0).payload);
    }

    @Test
    public void withoutANotificationClientTheReceiverLaunchesTheAppWithThePushData() throws Exception {
        app.start(null);
        // A null client makes the receiver take its fallback path, which starts the app itself.
        SoundPinpointNotificationReceiver.setNotificationClient(null);
        Intent open = new Intent().setPackage(app.activity().getPackageName()).putExtra("pinpoint.notification.title", "Spring");
        new SoundPinpointNotificationReceiver().onReceive(app.activity(), open);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is ACTION_MAIN and carries the push extras over, shown by the title.
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertEquals("Spring", launched.getStringExtra("pinpoint.notification.title"));
    }

    @Test
    public void pushesWithoutCampaignSilentOrInTheForegroundPostNothing() throws Exception {
        app.start(null);
        // A client made directly lets each push's CampaignPushResult be read without going through
        // the posting path.
        SoundNotificationClient client = PinpointHelper.createNotificationClient(app.activity());

        // Right after start the app is in the foreground, so even a full campaign push answers
        // APP_IN_FOREGROUND.
        assertEquals(NotificationClient.CampaignPushResult.APP_IN_FOREGROUND, client.handleCampaignPush(details(campaign())));
        app.home();
        Map<String, String> noCampaign = campaign();
        // Without a campaign id the push is not handled as a campaign at all.
        noCampaign.remove("pinpoint.campaign.campaign_id");
        assertEquals(NotificationClient.CampaignPushResult.NOT_HANDLED, client.handleCampaignPush(details(noCampaign)));
        assertEquals(NotificationClient.CampaignPushResult.SILENT,
                client.handleCampaignPush(details(campaign("pinpoint.notification.silentPush", "1"))));
        // Settling lets any posting finish before checking that none of the three pushes posted a
        // notification.
        app.settle(100);
        assertTrue(app.notifications().isEmpty());
    }

    /**
     * Wraps the data as details from "fcm" with the notification-open action and the receiver as
     * target class, matching what the posted notification's intent names.
     */
    private static NotificationDetails details(Map<String, String> data) {
        NotificationDetails details = NotificationDetails.builder().from("fcm").mapData(data)
                .intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN").build();
        details.setTargetClass(SoundPinpointNotificationReceiver.class);
        return details;
    }

    @Test
    public void pushDeepLinksAreHeldInOrderUntilDartListensAndNotSentAsExternalLinks() throws Exception {
        // The launch intent is ACTION_VIEW with its own URI, yet only its pinpoint.deeplink extra
        // must reach Dart, and not as an external link.
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zome://x")).putExtra("pinpoint.deeplink", "zome://first"));
        app.controller.newIntent(new Intent("open").putExtra("pinpoint.deeplink", "zome://second"));
        // An intent with no action is not treated as a push open, which is why only two links
        // arrive.
        app.controller.newIntent(new Intent().putExtra("pinpoint.deeplink", "zome://no-action"));
        // Both channels are listened to only after all three intents, so the two links must have
        // been held and then delivered on listen, in arrival order.
        app.listen("externalDeepLink");
        app.listen("pushNotifications/events");
        List<Session.Message> links = app.on("pushNotifications/events");
        assertEquals(2, links.size());
        assertEquals(Map.of("event", "deepLink", "deepLink", "zome://first"), links.get(0).payload);
        assertEquals(Map.of("event", "deepLink", "deepLink", "zome://second"), links.get(1).payload);
        assertTrue(app.on("externalDeepLink").isEmpty());

        // After cancel, the next link is held rather than sent, and listening again delivers it as
        // the third message.
        app.cancel("pushNotifications/events");
        app.controller.newIntent(new Intent("open").putExtra("pinpoint.deeplink", "zome://third"));
        assertEquals(2, app.on("pushNotifications/events").size());
        app.listen("pushNotifications/events");
        assertEquals(Map.of("event", "deepLink", "deepLink", "zome://third"), app.on("pushNotifications/events").get(2).payload);
    }

    @Test
    public void unknownMethodsAreNotImplemented() throws Exception {
        app.start(null);
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, app.call("pushNotifications", "subscribe", null).kind);
    }
}
