/*
 * Completes a pending Flutter method call when CameraX finishes saving a picture. It returns
 * success with null once the file at path is written, or an ARError error that carries the capture
 * exception.
 */
package com.pelvotec.zome.ar

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import io.flutter.plugin.common.MethodChannel

class TakePictureCallback(private val path: String, private val result: MethodChannel.Result) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        Log.e("FallbackCamera", "TakePicture $path success")
        result.success(null)
    }

    override fun onError(exception: ImageCaptureException) {
        result.error("ARError", "Error on take picture", exception)
    }
}
