/*
 * Closes the camera frame once an ML Kit barcode task finishes, whether it succeeded or failed, so
 * CameraX can deliver the next frame.
 */
package com.pelvotec.zome.ar

import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.Barcode

internal class CloseImageListener<TResult>(private val imageProxy: ImageProxy) : OnCompleteListener<MutableList<Barcode>> {
    override fun onComplete(task: Task<MutableList<Barcode>>) {
        imageProxy.close()
    }
}
