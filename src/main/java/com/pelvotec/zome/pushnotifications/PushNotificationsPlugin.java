/*
 * Bridges push notifications to Flutter. A method channel answers token requests and pushes token
 * updates, and an event channel streams deep-link events from the launch intent and from new
 * intents. Constructing the plugin registers it as PinpointHelper's token callback, initialises
 * Pinpoint and checks the launching intent, so a deep link can be found before Dart listens. Such
 * events wait in pendingEvents until onListen flushes them.
 */
package com.pelvotec.zome.pushnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushNotificationsPlugin implements TokenCallback, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;

        // Delivers the events queued while no listener existed, in arrival order, then empties the
        // queue so they are not sent twice.
        for (Map<String, Object> event : pendingEvents) {
            if (this.eventSink != null) {
                this.eventSink.success(event);
            }
        }

        pendingEvents.clear();
    }

    @Override
    public void onCancel(Object o) {
        eventSink = null;
    }

    public PushNotificationsPlugin(Activity activity, BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, "pushNotifications");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "pushNotifications/events");
        eventChannel.setStreamHandler(this);

        // Set before initialize so the callback is in place before the asynchronous token lookup
        // that initialize starts can finish.
        PinpointHelper.setTokenCallback(this);
        PinpointHelper.initialize(activity);

        Intent intent = activity.getIntent();
        if (intent != null) {
            handleDeepLink(intent);
        }
    }

    public final boolean onNewIntent(Intent intent) {
        return handleDeepLink(intent);
    }

    private boolean handleDeepLink(Intent intent) {
        String action = intent.getAction();

        // Intents without an action, or without a non-empty pinpoint.deeplink extra, are ignored
        // and reported as not handled.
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
            eventSink.success(event);
        } else {
            pendingEvents.add(event);
        }

        return true;
    }

    @Override
    public void onToken(String token) {
        // Stored so a later getToken call returns the most recent value. It stays null until the
        // first callback.
        deviceToken = token;

        // Posted to the main looper because this can be reached off the main thread, for example
        // from the messaging service's onNewToken, and Flutter channel calls belong on the
        // platform main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                methodChannel.invokeMethod("setDeviceToken", token);
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A null or unknown method name gets result.notImplemented().
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "getToken":
                // Returns null if no token has arrived yet.
                result.success(deviceToken);
                break;
            default:
                result.notImplemented();
        }
    }

    private EventChannel.EventSink eventSink;
    private String deviceToken;
    private MethodChannel methodChannel;
    /**
     * Holds deep-link events raised while eventSink is null, and onListen clears it.
     */
    private List<Map<String, Object>> pendingEvents = new ArrayList<>();
    private EventChannel eventChannel;
}
