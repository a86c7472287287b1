/*
 * Runs OpenGL ES 2 on a worker's own thread and shows the result in a Flutter texture. onStart
 * gets the default EGL display, picks an RGBA8888 config and makes a context current on a window
 * surface built on the texture entry's SurfaceTexture. If any step fails, what was made is torn
 * down, so isDisplayReady stays false and onUpdate does nothing. Each onUpdate rebinds the
 * context, lets the subclass draw through needsSwap and posts the frame by swapping buffers.
 * onStop undoes onStart and may run more than once. The static helpers issue GL calls, so they
 * need the current context these callbacks provide.
 */
package com.pelvotec.zome.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import io.flutter.view.TextureRegistry;

/**
 * A Worker that draws into a Flutter texture: onStart makes a GLES 2 context current on a window
 * surface over the texture's SurfaceTexture, and onUpdate swaps buffers whenever needsSwap, which
 * draws the frame, says so. All callbacks run on the WorkerThread's own thread.
 */
public abstract class EglWorker implements Worker {
    /**
     * The window surface is built on this entry's SurfaceTexture, so the entry must outlive
     * onStop.
     */
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    /**
     * All three EGL handles start at their NO_ values, so onStop and isDisplayReady are harmless
     * before onStart or after a failed one.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglWorker(TextureRegistry.SurfaceTextureEntry textureEntry) {
        this.textureEntry = textureEntry;
    }

    /** Draws a frame; true when it should be shown. */
    public abstract boolean needsSwap();

    @Override
    public void onStart() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor to version[1]. On
        // failure the display is reset, so onStop's early return skips eglTerminate on a display
        // that was never initialized.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            Log.e("EglWorker", "eglInitialize failed");
            display = EGL14.EGL_NO_DISPLAY;
            return;
        }

        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for at most one matching config. A call that succeeds but reports a count of 0
        // found nothing, and is treated as a failure too.
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0) {
            Log.e("EglWorker", "eglChooseConfig found no config");
            onStop();
            return;
        }

        // Client version 2 matches the ES2 renderable bit the config was chosen with.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], textureEntry.surfaceTexture(), new int[]{EGL14.EGL_NONE}, 0);
        // On any failure here, onStop destroys whichever of context and surface was made and
        // resets the surface handle, which keeps isDisplayReady false.
        if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            Log.e("EglWorker", "EGL context or surface failed: " + EGL14.eglGetError());
            onStop();
        }
    }

    public boolean isDisplayReady() {
        return surface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void onUpdate() {
        if (!isDisplayReady()) {
            return;
        }
        // The context is made current again before needsSwap draws, so its GL calls go to this
        // surface; with no swap, no new frame reaches the texture.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        if (needsSwap()) {
            EGL14.eglSwapBuffers(display, surface);
        }
    }

    @Override
    public void onStop() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // Unbinds first so the surface and context are no longer current on this thread when they
        // are destroyed. The reset at the end makes a second onStop return at once.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
        }
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context);
        }
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }

    public final void setBufferSize(int width, int height) {
        // Sets the size of the buffers the SurfaceTexture hands out, which is the size the window
        // surface draws at.
        textureEntry.surfaceTexture().setDefaultBufferSize(width, height);
    }

    public final long getTextureId() {
        // ParticlesChannel uses this id as the key of the effect.
        return textureEntry.id();
    }

    /** Compiles and links a program, binding attributeNames to locations 0, 1, ...; 0 on failure. */
    public static int createProgram(String vertexSource, String fragmentSource, String[] attributeNames, String name) {
        // Both shaders are compiled before anything is checked. Attribute locations are bound
        // before linking because bindings take effect only at link time: for {"aPos", "aUv"}, aPos
        // gets location 0 and aUv gets location 1.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource, name);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource, name);
        int program = GLES20.glCreateProgram();
        if (vertexShader == 0 || fragmentShader == 0 || program == 0) {
            Log.e("EglWorker", "Could not create program " + name);
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        for (int i = 0; i < attributeNames.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributeNames[i]);
        }
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e("EglWorker", "Could not link program " + name + ": " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source, String name) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before the shader is deleted, and the 0 tells createProgram to give
        // up.
        if (compiled[0] == 0) {
            Log.e("EglWorker", "Could not compile shader of " + name + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
