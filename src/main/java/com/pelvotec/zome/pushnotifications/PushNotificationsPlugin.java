package com.pelvotec.zome.pushnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import h.a.c.a.b_2;
import h.a.c.a.c_2;
import h.a.c.a.i_2;
import h.a.c.a.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the last token for getToken and queues deep-link events until the event channel has a
 * listener.
 */
public final class PushNotificationsPlugin implements TokenCallback, j_2.c_2, c_2.d_2 {
    @Override
    public void a(Object o, c_2.b_2 eventSink) {
        this.eventSink = eventSink;

        // Queued events are sent in arrival order, then cleared so none is delivered twice.
        for (Map<String, Object> event : pendingEvents) {
            c_2.b_2 s = this.eventSink;
            if (s != null) {
                s.a(event);
            }
        }

        pendingEvents.clear();
    }

    @Override
    public void a(Object o) {
        // With no sink, later deep links are queued again.
        eventSink = null;
    }

    public PushNotificationsPlugin(Activity activity, b_2 messenger) {
        methodChannel = new j_2(messenger, "pushNotifications");
        methodChannel.a(this);

        eventChannel = new c_2(messenger, "pushNotifications/events");
        eventChannel.a(this);

        // The callback is set before initialize so that a token registered during initialization
        // reaches this plugin.
        PinpointHelper.setTokenCallback(this);
        PinpointHelper.initialize(activity);

        Intent intent = activity.getIntent();
        if (intent != null) {
            // The launch intent is checked so that a deep link that started the activity is
            // queued.
            handleDeepLink(intent);
        }
    }

    public final boolean onNewIntent(Intent intent) {
        return handleDeepLink(intent);
    }

    private boolean handleDeepLink(Intent intent) {
        String action = intent.getAction();

        // Returns false, leaving the intent unhandled, when the action or the pinpoint.deeplink
        // extra is missing or empty.
        if (action == null || action.length() <= 0) {
            return false;
        }

        String deepLink = intent.getStringExtra("pinpoint.deeplink");
        if (deepLink == null || deepLink.length() <= 0) {
            return false;
        }

        Map<String, Object> event = new HashMap<String, Object>();
        event.put("event", "deepLink");
        event.put("deepLink", deepLink);

        // Events are queued until a listener subscribes to the event channel.
        if (eventSink != null) {
            eventSink.a(event);
        } else {
            pendingEvents.add(event);
        }

        return true;
    }

    @Override
    public void onToken(String token) {
        // Stored for getToken. The channel call is posted to the main looper so it runs on the
        // main thread, whatever thread onToken is called from.
        deviceToken = token;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                methodChannel.a("setDeviceToken", token);
            }
        });
    }

    @Override
    public void a(i_2 call, j_2.d_2 result) {
        String method = call.a;
        // A null or unknown method name gets result.a().
        if (method == null) {
            result.a();
            return;
        }
        switch (method) {
            case "getToken":
                // Null until onToken has run.
                result.a(deviceToken);
                break;
            default:
                result.a();
        }
    }

    private c_2.b_2 eventSink;
    private String deviceToken;
    private j_2 methodChannel;
    private List<Map<String, Object>> pendingEvents = new ArrayList<>();
    private c_2 eventChannel;

    public static final j_2 getMethodChannel(PushNotificationsPlugin plugin) {
        return plugin.methodChannel;
    }
}
