package com.pelvotec.zome.ar;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * The onStart, onStop, onPause and onDestroy hooks do nothing here, so a subclass overrides only
 * those it needs.
 */
public class ArViewHandler {

    public void invokeMethod(String methodName, boolean data, MethodChannel.Result result) {
        // The base class provides no implementation.
        throw null;
    }

    public void create(boolean packageAvailable, TextureRegistry textureRegistry, Function1<Object, Unit> onSuccess, Function1<? super String, Unit> onError) {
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
        Intrinsics.checkNotNullParameter(anchorImages, "anchorImages");
    }

    public void setDebug(boolean isDebug) {
        throw null;
    }
}
