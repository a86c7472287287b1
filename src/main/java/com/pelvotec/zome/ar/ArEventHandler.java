package com.pelvotec.zome.ar;

import android.util.Log;

/**
 * Holds the sink from the latest listen; cancel clears it, so getEventSink returns null until the
 * next listen.
 */
public final class ArEventHandler implements h.a.c.a.c_2.d_2 {
    private h.a.c.a.c_2.b_2 eventSink;

    public final h.a.c.a.c_2.b_2 getEventSink() {
        return this.eventSink;
    }

    @Override
    public void a(Object arguments, h.a.c.a.c_2.b_2 eventSink) {
        Log.e("ARChannel", "eventHandler.onlisten");
        this.eventSink = eventSink;
    }

    @Override
    public void a(Object arguments) {
        Log.e("ARChannel", "eventHandler.oncancel");
        this.eventSink = null;
    }
}
