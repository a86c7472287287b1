/*
 * Saves a file the app already has into shared storage, for gallery_saver calls. saveFileToGallery
 * answers at once when write access is granted. Otherwise it parks the call, result and type and
 * asks for the permission, and onRequestPermissionsResult picks them up to finish with the user's
 * answer. Either way the answer is a Boolean that is true only after the copy succeeded and the
 * scan was started.
 */
package telveno;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a local file into the shared Pictures (image) or Movies (video) folder, in the album's
 * subfolder when one is named, and has the media store index it. Without the storage permission it
 * asks first and finishes the call when the answer comes.
 */
public final class MediaSaver implements PluginRegistry.RequestPermissionsResultListener {
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 2408;

    private final Activity activity;
    /**
     * The one call waiting on a permission answer. pendingResult is null when no call is waiting.
     */
    private MethodCall pendingCall;
    private MethodChannel.Result pendingResult;
    private MediaType pendingType;

    public MediaSaver(Activity activity) {
        this.activity = activity;
    }

    public void saveFileToGallery(MethodCall call, MethodChannel.Result result, MediaType mediaType) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            result.success(saveMediaFile(call, mediaType));
            return;
        }
        pendingCall = call;
        pendingResult = result;
        pendingType = mediaType;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to other listeners, so returning false lets them be handled
        // there.
        if (requestCode != REQUEST_EXTERNAL_STORAGE_PERMISSION || pendingResult == null) {
            return false;
        }
        // An interrupted request delivers empty results, which counts as denied; the answer is
        // then false and the file is not touched.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        MethodChannel.Result result = pendingResult;
        // Cleared before answering, so a repeated callback returns false instead of answering a
        // second time.
        pendingResult = null;
        result.success(granted && saveMediaFile(pendingCall, pendingType));
        return true;
    }

    private boolean saveMediaFile(MethodCall call, MediaType mediaType) {
        String path = call.argument("path");
        String albumName = call.argument("albumName");
        File source = new File(path);
        if (!source.isFile()) {
            return false;
        }
        File folder = Environment.getExternalStoragePublicDirectory(
                mediaType == MediaType.image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        if (albumName != null) {
            folder = new File(folder, albumName);
        }
        // Keeps the source's file name: saving /cache/a.jpg with album Trips writes
        // Pictures/Trips/a.jpg and replaces any file of that name.
        File target = new File(folder, source.getName());
        try {
            Files.createDirectories(folder.toPath());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return false;
        }
        // The scan is started with no callback, so true means the copy is done, not that the media
        // store has already indexed it.
        MediaScannerConnection.scanFile(activity, new String[]{target.getAbsolutePath()}, null, null);
        return true;
    }
}
