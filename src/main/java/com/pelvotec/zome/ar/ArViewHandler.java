package com.pelvotec.zome.ar;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * The shutdown, pause, resetAnchors and resume hooks do nothing here, so a subclass overrides only
 * those it needs.
 */
public class ArViewHandler {

    public void takePicture(String path, boolean enableFlash, MethodChannel.Result result) {
        // The base class provides no implementation.
        throw null;
    }

    public void create(boolean front, TextureRegistry textureRegistry, Function1<Object, Unit> onSuccess, Function1<? super String, Unit> onError) {
        throw null;
    }

    public void shutdown() {
    }

    public void pause() {
    }

    public void resetAnchors() {
    }

    public void resume() {
    }

    public void release() {
        throw null;
    }

    public void setAnchorImages(List<? extends Map<String, ? extends Object>> anchorImages) {
        Intrinsics.checkNotNullParameter(anchorImages, "anchorImages");
    }

    public void setQrDetectionEnabled(boolean enabled) {
        throw null;
    }
}
