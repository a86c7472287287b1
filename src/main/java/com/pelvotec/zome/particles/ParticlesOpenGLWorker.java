/*
 * Renders a native particle effect into a Flutter texture through an EGL worker. The native side
 * is created on start, drawn on each swap check and disposed on stop, and every call is keyed by
 * the texture entry's id. A completion flag, read by hasFinished, is refreshed after every draw.
 */
package com.pelvotec.zome.particles;

import com.pelvotec.zome.opengl.EglWorker;

import io.flutter.view.TextureRegistry;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ParticlesOpenGLWorker extends EglWorker {
    private final long textureId;
    private final int width;
    private final int height;
    private final String effectId;
    private final AtomicBoolean finished;

    @Override
    public void onStart() {
        super.onStart();
        // When the display isn't ready, native setup is skipped and create is never called.
        if (!this.isDisplayReady()) {
            return;
        }

        this.create(this.textureId, this.width, this.height, this.effectId);
        this.setGLES3Available(true);
    }

    @Override
    public boolean needsSwap() {
        // Draws one frame on each call and always answers true.
        this.draw(this.textureId);
        // The AtomicBoolean makes this update visible to hasFinished callers on other threads.
        this.finished.set(this.isFinished(this.textureId));
        return true;
    }

    public final boolean hasFinished() {
        return finished.get();
    }

    @Override
    public void onStop() {
        // Native resources are released before the base class's own stop steps run.
        dispose(textureId);
        super.onStop();

    }

    public ParticlesOpenGLWorker(TextureRegistry.SurfaceTextureEntry textureEntry, int width, int height, String effectId) {
        super(textureEntry);
        Intrinsics.checkNotNullParameter(textureEntry, "textureEntry");
        Intrinsics.checkNotNullParameter(effectId, "effectId");
        this.textureId = textureEntry.id();
        this.width = width;
        this.height = height;
        this.effectId = effectId;
        this.finished = new AtomicBoolean(false);
        this.setBufferSize(this.width, this.height);
    }

    public final native void create(long textureId, int width, int height, String effectId);
    public final native void draw(long textureId);
    public final native boolean isFinished(long textureId);
    public final native void dispose(long textureId);
    public final native void setGLES3Available(boolean available);
}
