// Stand-in for the Flutter engine's renderer: a TextureRegistry handing out real SurfaceTextures
// with increasing ids. Nothing is composited: there is no Flutter UI here.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        final SurfaceTexture texture = new SurfaceTexture(false);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                // Only releases the SurfaceTexture; the real renderer also unregisters the texture
                // from the engine.
                texture.release();
            }
        };
    }
}
