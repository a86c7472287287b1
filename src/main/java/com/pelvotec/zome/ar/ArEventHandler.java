/*
 * Holds the Flutter event sink for an event channel while Dart listens. getEventSink returns null
 * before onListen and after onCancel, so senders must check it first.
 */
package com.pelvotec.zome.ar;

import android.util.Log;

import io.flutter.plugin.common.EventChannel;

public final class ArEventHandler implements EventChannel.StreamHandler {
    private EventChannel.EventSink eventSink;

    public final EventChannel.EventSink getEventSink() {
        return this.eventSink;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        Log.e("ARChannel", "eventHandler.onlisten");
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        Log.e("ARChannel", "eventHandler.oncancel");
        this.eventSink = null;
    }
}
