/*
 * Checks the "gallery_saver" channel. With write permission, saveVideo copies a file into an album
 * folder under the public Movies directory and has the media scanner index it, and saveImage
 * without an album copies into Pictures. Without the permission the call stays pending until the
 * user answers, then finishes with false on refusal and true on grant. A path that does not exist
 * answers false, and other methods are not implemented.
 */
package telveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;

import com.pelvotec.zome.AppTest;
import com.pelvotec.zome.launcher.Reply;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class TelveNoTest extends AppTest {
    private File file;

    @Before
    public void start() throws Exception {
        app.start(null);
        // A three-byte temp file, so that each copy can be checked by its length.
        file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
    }

    @Test
    public void savedFilesStandInTheGalleryAndAreIndexed() throws Exception {
        app.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, ok("gallery_saver", "saveVideo", Map.of("path", file.getPath(), "albumName", "Zome")));
        // The album name becomes a subfolder, and the copy keeps the source file's name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Zome/" + file.getName());
        assertEquals(3, Files.readAllBytes(saved.toPath()).length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

        assertEquals(true, ok("gallery_saver", "saveImage", Map.of("path", file.getPath())));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getName()).isFile());
    }

    @Test
    public void withoutStoragePermissionTheCallFinishesWithTheUsersAnswer() {
        // No permission has been granted in this test, so the call waits on the permission request
        // instead of answering.
        Reply denied = app.call("gallery_saver", "saveImage", Map.of("path", file.getPath()));
        assertEquals(Reply.Kind.PENDING, denied.kind);
        app.answer(false);
        assertEquals(false, denied.value);

        // The same request is made again and granted this time; it finishes with true once
        // answered.
        Reply granted = app.call("gallery_saver", "saveImage", Map.of("path", file.getPath()));
        app.answer(true);
        assertEquals(true, granted.value);
    }

    @Test
    public void aMissingFileAnswersFalseAndOtherMethodsAreNotImplemented() {
        app.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(false, ok("gallery_saver", "saveImage", Map.of("path", file.getPath() + ".gone")));
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, app.call("gallery_saver", "saveGif", null).kind);
    }
}
