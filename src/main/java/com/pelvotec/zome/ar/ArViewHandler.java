package com.pelvotec.zome.ar;

import j.n;
import j.t.b.l;

import java.util.List;
import java.util.Map;

/**
 * The onStart, onStop, onPause and onDestroy hooks do nothing here, so a subclass overrides only
 * those it needs.
 */
public class ArViewHandler {

    public void invokeMethod(String methodName, boolean data, h.a.c.a.j_2.d_2 result) {
        // The base class provides no implementation.
        throw null;
    }

    public void create(boolean packageAvailable, io.flutter.view.f_2 textureRegistry, l<Object, n> onSuccess, l<? super String, n> onError) {
        throw null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void release() {
        throw null;
    }

    public void setAnchorImages(List<? extends Map<String, ? extends Object>> anchorImages) {
        j.t.c.f_2.c(anchorImages, "anchorImages");
    }

    public void setDebug(boolean isDebug) {
        throw null;
    }
}
