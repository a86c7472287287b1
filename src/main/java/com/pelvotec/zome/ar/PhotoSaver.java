/*
 * Writes one image from an ImageReader to a file path and answers a Flutter Result at most once.
 * The saved flag is the guard: each reply first wins compareAndSet(false, true). Whichever of
 * onImageAvailable or finishSave gets there first decides the answer, and later calls change
 * nothing. An existing file is never overwritten and gets a "fileExists" error. Success is posted
 * to the main looper.
 */
package com.pelvotec.zome.ar;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PhotoSaver implements ImageReader.OnImageAvailableListener {
    private AtomicBoolean saved;
    private final String path;
    private final MethodChannel.Result result;

    @Override
    public void onImageAvailable(ImageReader reader) {
        try {
            // Once an answer is given, further images are ignored.
            if (this.saved.get()) {
                return;
            }
            Log.e("ARCamera", "takePicture Success " + reader.getWidth() + ", " + reader.getHeight());
            File file = new File(this.path);
            if (file.exists()) {
                if (this.saved.compareAndSet(false, true)) {
                    result.error("fileExists", "File at path '" + this.path + "' already exists. Cannot overwrite.", null);
                }
                return;
            }

            FileOutputStream output = new FileOutputStream(file);
            try {
                Image image = reader.acquireLatestImage();
                // Only the first plane's bytes are written, exactly as they are.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();

                // A channel write can store fewer bytes than remain, so it repeats until the
                // buffer is drained.
                while (buffer.remaining() > 0) {
                    output.getChannel().write(buffer);
                }

                image.close();
                if (this.saved.compareAndSet(false, true)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            if (PhotoSaver.this.result != null) {
                                PhotoSaver.this.result.success(null);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                if (this.saved.compareAndSet(false, true)) {
                    result.error("takePicture", "Error saving photo.", null);
                }
            } finally {
                output.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void finishSave(boolean success) {
        // finishSave(true) only marks the save as done without replying, so a later image is then
        // ignored; finishSave(false) replies with an error if nothing has answered yet.
        if (this.saved.compareAndSet(false, true) && !success) {
            this.result.error("takePicture", "Error saving photo.", null);
        }

    }

    // Lets checked exceptions from the file stream propagate unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public PhotoSaver(String path, MethodChannel.Result result) {
        this.path = path;
        this.result = result;
        this.saved = new AtomicBoolean(false);
    }
}
