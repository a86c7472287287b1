/*
 * Runs a CameraX camera that streams its preview into a Flutter surface texture, scans frames for
 * QR codes with ML Kit and saves still pictures to files. create gets the camera provider
 * asynchronously, then, on the main executor, builds the preview, analysis and capture use cases
 * and binds them to the context's lifecycle. Success is reported from the surface provider once a
 * preview surface has been requested. Decoded codes go to the event sink of qrEventHandler while
 * scanEnabled is true. takePicture needs a prior create, and release unbinds the camera but
 * releases the texture only after the camera reports that it has closed.
 */
package com.pelvotec.zome.ar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class QrCameraPlugin(private val context: Context, private val qrEventHandler: ArEventHandler) : ArViewHandler() {
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Created at the start of create and handed to CameraStateObserver in release before being
     * nulled, so the observer is what finally releases it.
     */
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null

    /**
     * Read by the analyzer on the main executor and flipped by setQrDetectionEnabled; while false,
     * frames are closed without scanning.
     */
    private var scanEnabled: AtomicBoolean = AtomicBoolean(true)

    private var barcodeScanner: BarcodeScanner? = null

    override fun create(
        front: Boolean,
        textureRegistry: TextureRegistry,
        onSuccess: (Any) -> Unit,
        onFailed: (String) -> Unit
    ) {
        // The provider future completes asynchronously, so all setup runs in its listener on the
        // main executor and the fields below are assigned on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        val executor = ContextCompat.getMainExecutor(context)

        textureEntry = textureRegistry.createSurfaceTexture()
        cameraProviderFuture.addListener(Runnable {
            try {
                // get() throws if the future failed; the error goes to onFailed and nothing is
                // bound.
                cameraProvider = cameraProviderFuture.get()
            } catch (e: Throwable) {
                onFailed("Failed to get cameraProvider ${e.message}")
                return@Runnable
            }

            // release may have nulled textureEntry while the provider was loading, and in that
            // case setup stops here.
            if (textureEntry?.surfaceTexture() === null) {
                onFailed("Texture lost before camera ready")
                return@Runnable
            }
            val textureId = textureEntry!!.id()

            // CameraX calls this when the preview needs an output. The texture's buffer is sized
            // to the requested resolution before it is wrapped in a Surface, and onSuccess fires
            // from here, so the caller hears back only after a surface is requested.
            val surfaceProvider = Preview.SurfaceProvider { request ->
                val size = request.resolution
                val texture = textureEntry?.surfaceTexture()
                if (texture === null) {
                    onFailed("Texture lost before camera ready")
                    return@SurfaceProvider
                }

                texture.setDefaultBufferSize(
                    size.width,
                    size.height
                )

                val surface = Surface(texture)

                request.provideSurface(surface, executor, IgnoreResultListener.instance)

                val reply: MutableMap<String, Any?> = mutableMapOf()
                reply["textureId"] = textureId.toInt()
                // The axes are swapped, so a 1920x1080 request is reported as previewWidth 1080
                // and previewHeight 1920.
                reply["previewWidth"] = size.height
                reply["previewHeight"] = size.width
                // Null if bindToLifecycle has not yet assigned camera when the surface is
                // requested.
                reply["hasFlash"] = camera?.cameraInfo?.hasFlashUnit()
                reply["hasAnchorImages"] = false
                reply["hasVisualisation"] = false

                onSuccess(reply)
            }

            val previewUseCase = Preview.Builder().build()
            previewUseCase.setSurfaceProvider(surfaceProvider)
            // Limited to the QR format; release closes and nulls it.
            barcodeScanner =
                BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
            // Codes already reported to the event sink; each is sent only once
            val seenCodes = mutableSetOf<String>()

            // With KEEP_ONLY_LATEST, frames that arrive during analysis are dropped, and no new
            // frame is delivered until the current imageProxy is closed, so every branch below
            // ends by closing it.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .apply {
                    setAnalyzer(executor, ImageAnalysis.Analyzer { imageProxy ->
                        if (scanEnabled.get()) {
                            val mediaImage = imageProxy.image
                            // A proxy without an image cannot be scanned, so it is closed at once
                            // to free the pipeline.
                            if (mediaImage === null) {
                                imageProxy.close()
                                return@Analyzer
                            }

                            val inputImage =
                                InputImage.fromMediaImage(
                                    mediaImage,
                                    imageProxy.imageInfo.rotationDegrees
                                )
                            // The complete listener closes the proxy after success or failure, so
                            // the frame stays open until ML Kit has finished reading it.
                            barcodeScanner!!
                                .process(inputImage)
                                .addOnSuccessListener(OnSuccessListener<MutableList<Barcode>> {
                                    it.forEach {
                                        val code = it.rawValue
                                        // Duplicates are dropped by raw value. The set belongs to
                                        // one create call, so codes are reported again after a new
                                        // create.
                                        if (seenCodes.contains(code)) {
                                            return@forEach
                                        }

                                        seenCodes.add(code)
                                        // Posted to the main looper so the event sink is called on
                                        // the main thread; if eventSink is null the event is
                                        // dropped.
                                        Handler(Looper.getMainLooper()).post {
                                            val event: MutableMap<String, Any?> = mutableMapOf()
                                            event["value"] = code
                                            qrEventHandler.eventSink?.success(event)
                                        }
                                    }
                                })
                                .addOnFailureListener(LogFailureListener.instance)
                                .addOnCompleteListener(CloseImageListener<Any>(imageProxy))
                        } else {
                            imageProxy.close()
                        }
                    })
                }

            // Default capture settings; the flash mode is set for each picture in takePicture.
            imageCapture = ImageCapture.Builder()
                .build()

            // Throws ClassCastException unless the context is a LifecycleOwner; binding ties
            // camera start and stop to that owner's lifecycle.
            val lifecycleOwner = context as LifecycleOwner
            val cameraSelector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // All three use cases are bound together. If the lens is missing or the
                // combination is unsupported, the exception goes to onFailed and camera is not
                // assigned.
                camera = cameraProvider!!.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    previewUseCase,
                    imageAnalysis,
                    imageCapture,
                )
            } catch (e: Exception) {
                onFailed("Failed to bind camera ${e.message}")
            }
        }, executor)
    }

    /**
     * The state observer is attached before unbindAll so it sees the camera reach CLOSED and
     * releases the texture then. The fields are cleared at once, while the observer keeps its own
     * references.
     */
    override fun release() {
        val lifecycleOwner = context as LifecycleOwner
        val state = camera?.cameraInfo?.cameraState
        state?.observe(lifecycleOwner, CameraStateObserver(textureEntry, state))

        barcodeScanner?.close()
        barcodeScanner = null
        cameraProvider?.unbindAll()
        imageCapture = null
        camera = null
        cameraProvider = null
        textureEntry = null
    }

    override fun takePicture(path: String, flashOn: Boolean, result: MethodChannel.Result) {
        // Null until create's setup has run, and again after release.
        if (imageCapture === null) {
            result.error("ARError", "No Image Capture", null)
            return
        }

        // The flash mode is set on every call, so each picture uses the flag passed with it.
        if (flashOn) {
            imageCapture?.setFlashMode(ImageCapture.FLASH_MODE_ON)
        } else {
            imageCapture?.setFlashMode(ImageCapture.FLASH_MODE_OFF)
        }

        val file = File(path)
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
        val executor = ContextCompat.getMainExecutor(context)
        // The image is written to path, and TakePictureCallback answers the result on the main
        // executor.
        imageCapture?.takePicture(outputOptions, executor, TakePictureCallback(path, result))
    }

    override fun setQrDetectionEnabled(enabled: Boolean) {
        // Takes effect from the next frame the analyzer receives; scans already in progress can
        // still report codes.
        scanEnabled.set(enabled)
    }

    /** Releases the texture once the camera has closed, then stops observing. */
    class CameraStateObserver(
        private val textureEntry: TextureRegistry.SurfaceTextureEntry?,
        private val cameraState: LiveData<CameraState>
    ) : Observer<CameraState> {
        override fun onChanged(newState: CameraState) {
            // Other states, such as CLOSING, are ignored, so the texture is released only after
            // the camera has fully closed.
            if (newState.type === CameraState.Type.CLOSED) {
                textureEntry?.release()
                cameraState.removeObserver(this)
            }
        }
    }
}
