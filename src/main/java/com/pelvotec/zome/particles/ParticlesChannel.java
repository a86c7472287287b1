/*
 * Serves the zome/particles method channel. create makes a Flutter surface texture, a
 * ParticlesOpenGLWorker drawing into it and a WorkerThread driving that worker, then files all
 * three under the texture id it returns. isFinished and dispose find that record again by the id
 * Dart sends back. Every handler runs on the channel's thread, and only these handlers touch the
 * effects map.
 */
package com.pelvotec.zome.particles;

import com.pelvotec.zome.opengl.WorkerThread;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;

/**
 * Answers "create", "isFinished" and "dispose" on "zome/particles". Each effect draws into its own
 * Flutter texture on its own WorkerThread and is known by that texture's id.
 */
public final class ParticlesChannel {
    private final TextureRegistry textureRegistry;

    /**
     * Keyed by the texture id as a Long, so every lookup must use a long value, not an int.
     */
    private final HashMap<Long, Effect> effects = new HashMap<>();

    private static final class Effect {
        final TextureRegistry.SurfaceTextureEntry textureEntry;
        final ParticlesOpenGLWorker worker;
        final WorkerThread thread;

        Effect(TextureRegistry.SurfaceTextureEntry textureEntry, ParticlesOpenGLWorker worker, WorkerThread thread) {
            this.textureEntry = textureEntry;
            this.worker = worker;
            this.thread = thread;
        }
    }

    private void handleCreate(MethodCall call, MethodChannel.Result result) {
        // Both sizes must be sent as ints: they are unboxed here, and an absent one throws.
        int width = call.argument("width");
        int height = call.argument("height");
        String effectId = call.argument("effectId");

        TextureRegistry.SurfaceTextureEntry textureEntry = this.textureRegistry.createSurfaceTexture();
        ParticlesOpenGLWorker worker = new ParticlesOpenGLWorker(textureEntry, width, height, effectId);
        // 16 ms between frames, about 60 fps.
        WorkerThread thread = new WorkerThread(worker, 16);
        // Recorded before the thread starts and before Dart learns the id, so any later call that
        // carries the id finds the effect.
        this.effects.put(textureEntry.id(), new Effect(textureEntry, worker, thread));
        thread.start(false);

        result.success(textureEntry.id());
    }

    private Effect findEffect(MethodCall call, MethodChannel.Result result) {
        // Dart integers can arrive as Integer or as Long depending on their size. longValue makes
        // both match the Long keys, so 99 sent as an Integer still finds key 99L.
        long textureId = ((Number) call.argument("textureId")).longValue();
        Effect effect = this.effects.get(textureId);
        if (effect == null) {
            // The error already answers the call, so callers go on only when an effect comes back.
            result.error("unknownTexture", "No particle effect on texture " + textureId, null);
        }
        return effect;
    }

    public ParticlesChannel(BinaryMessenger binaryMessenger, TextureRegistry textureRegistry) {
        this.textureRegistry = textureRegistry;

        new MethodChannel(binaryMessenger, "zome/particles").setMethodCallHandler((call, result) -> {
            Effect effect;
            switch (call.method) {
                case "create":
                    ParticlesChannel.this.handleCreate(call, result);
                    break;

                case "isFinished":
                    effect = ParticlesChannel.this.findEffect(call, result);
                    if (effect != null) {
                        result.success(effect.worker.hasFinished());
                    }
                    break;

                case "dispose":
                    effect = ParticlesChannel.this.findEffect(call, result);
                    if (effect != null) {
                        // Removed first so no other call finds an effect that is shutting down.
                        // The texture is released only after the thread has stopped, because the
                        // worker's EGL surface draws into it.
                        ParticlesChannel.this.effects.remove(effect.textureEntry.id());
                        // Waits for the worker's onStop, which disposes of the native effect.
                        effect.thread.stop(true);
                        effect.textureEntry.release();
                        result.success(null);
                    }
                    break;

                default:
                    result.notImplemented();
                    break;
            }
        });
    }
}
