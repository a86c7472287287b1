/*
 * Forwards the data URI of incoming Android intents to Flutter over the "externalDeepLink" event
 * stream, as a map whose "event" is "deepLink". handleIntent stops early for a null intent, an
 * intent with no action, or one with a non-empty "pinpoint.deeplink" extra. While no Dart listener
 * is attached, events are buffered. onListen replays the buffer in arrival order, and onCancel
 * drops the sink so that later links are buffered again.
 */
package com.pelvotec.zome;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeepLinkHandler implements EventChannel.StreamHandler {
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    /**
     * Has no size limit, so it grows for as long as intents arrive with no listener attached.
     */
    private List<Map<String, Object>> pendingEvents = new ArrayList();

    public DeepLinkHandler(BinaryMessenger messenger) {
        this.eventChannel = new EventChannel(messenger, "externalDeepLink");
        this.eventChannel.setStreamHandler(this);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null || action.length() == 0) {
            return;
        }

        // An intent carrying this extra is skipped entirely, even if it also has a data URI, so it
        // never reaches the stream or the buffer.
        String pinpointDeepLink = intent.getStringExtra("pinpoint.deeplink");
        if (pinpointDeepLink != null && pinpointDeepLink.length() != 0) {
            return;
        }

        String dataString = intent.getDataString();
        if (dataString != null && dataString.length() != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("event", "deepLink");
            params.put("deepLink", dataString);
            if (this.eventSink != null) {
                this.eventSink.success(params);
            } else {
                // kept until Flutter starts listening
                this.pendingEvents.add(params);
            }
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;

        for (Map<String, Object> event : this.pendingEvents) {
            if (this.eventSink != null) {
                this.eventSink.success(event);
            }
        }

        // Clearing after the replay stops a later onListen, after a cancel, from sending the same
        // links again.
        this.pendingEvents.clear();
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }
}
