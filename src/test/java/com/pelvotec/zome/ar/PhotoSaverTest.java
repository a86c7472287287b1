/*
 * Checks that PhotoSaver answers its reply at most once, whether it fails on an existing file,
 * fails through finishSave(false), or succeeds.
 */
package com.pelvotec.zome.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.ImageFormat;
import android.media.ImageReader;

import com.pelvotec.zome.AppTest;
import com.pelvotec.zome.launcher.Reply;

import org.junit.Test;

import java.io.File;

public class PhotoSaverTest extends AppTest {
    /**
     * An empty JPEG reader; the tests call onImageAvailable on it directly instead of waiting for
     * a frame.
     */
    private final ImageReader reader = ImageReader.newInstance(4, 4, ImageFormat.JPEG, 2);
    private final Reply reply = new Reply(null);

    @Test
    public void anExistingFileIsNeverOverwritten() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        PhotoSaver saver = new PhotoSaver(photo.getPath(), reply);
        saver.onImageAvailable(reader);
        assertEquals("fileExists", reply.errorCode);
        // The temp file exists and is still empty, so nothing was written to it.
        assertEquals(0, photo.length());
        // Answered once: a second answer would throw, as the engine does.
        saver.finishSave(false);
    }

    @Test
    public void aFailedSaveAnswersOnceAndLaterImagesAreIgnored() {
        // The name carries the current nanoTime so no such file exists yet, and any later write
        // would show up in exists().
        File photo = new File(System.getProperty("java.io.tmpdir"), "never-" + System.nanoTime() + ".jpg");
        PhotoSaver saver = new PhotoSaver(photo.getPath(), reply);
        saver.finishSave(false);
        assertEquals("takePicture", reply.errorCode);
        // A second answer would throw, as the engine does.
        saver.finishSave(false);
        saver.onImageAvailable(reader);
        assertFalse(photo.exists());
    }

    @Test
    public void finishingAfterSuccessAnswersNothing() {
        new PhotoSaver("/unused.jpg", reply).finishSave(true);
        // PENDING shows that finishSave(true) sent no answer of its own.
        assertEquals(Reply.Kind.PENDING, reply.kind);
    }
}
