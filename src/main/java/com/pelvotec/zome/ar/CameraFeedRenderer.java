/*
 * Draws the ARCore camera image as a full-screen quad on an EglWorker surface and hands every
 * fetched frame to an ArImageTracker. onStart compiles the shader, looks up its locations and
 * creates an external OES texture, but only when the display is ready. needsSwap binds that
 * texture to the session, calls session.update, passes the frame to the tracker, and then draws.
 * onStop deletes the texture and program. setSession may replace the session from another caller.
 * The lock keeps that swap from overlapping the texture binding and update. A textureId of 0 means
 * no texture exists, so no frame is fetched before onStart or after onStop.
 */
package com.pelvotec.zome.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.MissingGlContextException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.pelvotec.zome.opengl.EglWorker;

import io.flutter.view.TextureRegistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.ReentrantLock;

public final class CameraFeedRenderer extends EglWorker {
    private int positionLocation;
    private int programId;
    private FloatBuffer feedQuadPositions;
    private FloatBuffer feedQuadUvs;
    private int textureLocation;
    private int uvLocation;
    private int textureId;
    /**
     * Guards session across setSession and the bind-and-update sequence in nextFrame.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Session session;
    private ArImageTracker anchors;
    private final String vertexSource;
    private final String fragmentSource;
    private final String[] attributeNames;

    // Binds the camera texture to the session and fetches the next frame
    private final Frame nextFrame() {
        // No texture yet, or it was deleted in onStop, so the session is not updated.
        if (this.textureId == 0) {
            return null;
        }

        this.lock.lock();

        try {
            if (this.session != null) {
                // Set on every call, so the session always writes into this worker's texture,
                // including after setSession swaps sessions.
                this.session.setCameraTextureName(this.textureId);
            }

            return this.session != null ? this.session.update() : null;
        } catch (CameraNotAvailableException e) {
            return null;
        } catch (SessionPausedException e) {
            return null;
        } catch (MissingGlContextException e) {
            return null;
        } finally {
            this.lock.unlock();
        }
    }

    public final void setSession(Session session, boolean resumed) {
        // The new session takes effect on the next nextFrame call.
        this.lock.lock();

        try {
            this.session = session;
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // When skipped, programId and textureId stay 0, so needsSwap never fetches or draws.
        if (!this.isDisplayReady()) {
            return;
        }

        this.programId = EglWorker.createProgram(this.vertexSource, this.fragmentSource, this.attributeNames, "feed");
        GLES20.glUseProgram(this.programId);
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        this.uvLocation = GLES20.glGetAttribLocation(this.programId, "uv");
        this.textureLocation = GLES20.glGetUniformLocation(this.programId, "texture");
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        this.textureId = textureIds[0];
        // Camera images need the external OES target; edges are clamped, filtering is linear, and
        // the texture is unbound after setup.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public boolean needsSwap() {
        Frame frame = this.nextFrame();
        if (frame == null) {
            return false;
        }

        // The tracker gets the frame even when no program exists and nothing is drawn.
        this.anchors.processFrame(frame);
        if (this.programId == 0) {
            return false;
        }

        // Depth testing and depth writes are off so the background quad leaves the depth buffer
        // untouched; both are turned back on after drawing.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glClearColor(1.0F, 0.0F, 0.0F, 1.0F);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.uvLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glUniform1i(this.textureLocation, 0);
        // Two floats per vertex with stride 0, read from the direct buffers built in the
        // constructor.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.feedQuadPositions);
        GLES20.glVertexAttribPointer(this.uvLocation, 2, GLES20.GL_FLOAT, false, 0, this.feedQuadUvs);
        // Four strip vertices (-1,-1), (1,-1), (-1,1), (1,1) form two triangles covering all of
        // clip space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.uvLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        return true;
    }

    @Override
    public void onStop() {
        int[] textureName = new int[]{this.textureId};
        GLES20.glDeleteTextures(1, textureName, 0);

        // Resetting to 0 makes nextFrame return null from now on.
        this.textureId = 0;
        GLES20.glDeleteProgram(this.programId);
    }

    public CameraFeedRenderer(TextureRegistry.SurfaceTextureEntry textureEntry, ArImageTracker anchors) {
        super(textureEntry);
        this.anchors = anchors;

        this.vertexSource = "  attribute vec4 position;\n  attribute vec2 uv;\n\n  varying vec2 texture_coordinate;\n\n  void main()\n  {\n    gl_Position = position;\n    texture_coordinate = uv;\n  }";
        this.fragmentSource = "#extension GL_OES_EGL_image_external : require\n\nprecision mediump float;\nvarying vec2 texture_coordinate;\nuniform samplerExternalOES texture;\n\n\nvoid main() {\n    gl_FragColor = texture2D(texture, texture_coordinate);\n}";
        this.attributeNames = new String[]{"position", "textureCoordinate"};
        // 32 bytes hold 8 floats of 4 bytes each, which is four 2D vertices, in the native byte
        // order that GL reads.
        ByteBuffer pBuffer = ByteBuffer.allocateDirect(32);
        pBuffer.order(ByteOrder.nativeOrder());

        this.feedQuadPositions = pBuffer.asFloatBuffer();
        this.feedQuadPositions.put(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F});
        // Rewinds after put so GL reads from the first vertex.
        this.feedQuadPositions.position(0);

        ByteBuffer uvBuffer = ByteBuffer.allocateDirect(32);
        uvBuffer.order(ByteOrder.nativeOrder());

        this.feedQuadUvs = uvBuffer.asFloatBuffer();
        // Pairs in order with the positions: bottom-left gets (1,1), bottom-right (1,0), top-left
        // (0,1) and top-right (0,0), so u falls as screen y rises and v falls as screen x rises,
        // swapping the image axes.
        this.feedQuadUvs.put(new float[]{1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F});
        this.feedQuadUvs.position(0);
    }
}
