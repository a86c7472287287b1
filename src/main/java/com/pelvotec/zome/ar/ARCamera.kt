/*
 * Runs an ARCore session on a Camera2 device that the app opens and shares, so one camera stream
 * drives AR tracking, a YUV reader for QR scanning and a JPEG reader for stills. create builds the
 * session and reads the sensor orientation and flash support, then openCamera opens the device;
 * onOpened leads to createPreviewSession, and onActive resumes ARCore and answers the stored
 * create listeners with the texture id and size. Camera, session and image callbacks arrive on one
 * background HandlerThread. Two ConditionVariables let closeCameraResources wait for an open in
 * progress and for the device's onClosed, so pause, resume and release must keep their teardown
 * order.
 */
package com.pelvotec.zome.ar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.ConditionVariable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.OrientationEventListener
import android.view.Surface
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.SharedCamera
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.pelvotec.zome.opengl.WorkerThread
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.EnumSet
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Implements the ArViewHandler calls; the two event handlers go to the QR scanner and the image
 * tracker respectively.
 */
class ARCamera(
    private val activity: Activity,
    textureRegistry: TextureRegistry,
    qrEventHandler: ArEventHandler,
    arEventHandler: ArEventHandler,
) : ArViewHandler() {

    /**
     * Null until create succeeds and again after releaseArSession; openCamera and onActive
     * dereference it with !!.
     */
    private var arSession: Session? = null
    /**
     * Set only by resumeArSessionInternal and handed to the renderer together with the session.
     */
    private var sessionResumed = false
    private var sharedCamera: SharedCamera? = null

    /**
     * Set in onConfigured; takePicture refuses to shoot while it is null.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * Degrees read from SENSOR_ORIENTATION in create, defaulting to 0, and used only by
     * getJpegOrientation.
     */
    private var sensorOrientation = 0
    /**
     * Gates FLASH_MODE in takePicture and is reported to Flutter as hasFlash.
     */
    private var hasFlash = false

    /**
     * Every device, session and reader callback is posted to this thread's handler.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    private var cameraDevice: CameraDevice? = null
    private var captureImageReader: ImageReader? = null
    /**
     * Saver for the one pending still; a new capture or a close finishes the old one with false
     * first.
     */
    private var photoCaptureListener: PhotoSaver? = null
    private var previewImageReader: ImageReader? = null
    /**
     * Builds the augmented image database; cancelled when a new image list arrives or the session
     * is released.
     */
    private var detectionJob: Job? = null

    /**
     * Outcome listeners of create; each path that calls one clears both, so later reopens from
     * resume report nothing.
     */
    private var successListener: ((Any?) -> Unit)? = null
    private var errorListener: ((String) -> Unit)? = null

    // Open until openCamera closes it, so a camera that was never opened is not waited for.
    private val cameraOpenLock = ConditionVariable(true)
    /**
     * Closed just before cameraDevice.close() and opened by onClosed, so closeCameraResources can
     * wait for the device to finish closing.
     */
    private val cameraCloseLock = ConditionVariable()

    private val cameraManager: CameraManager =
        activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private lateinit var orientationListener: OrientationEventListener
    private lateinit var anchorManager: ArImageTracker

    private lateinit var frameRenderer: CameraFeedRenderer
    private lateinit var qrListener: QrCodeScanner
    private lateinit var frameWorker: WorkerThread

    /**
     * Last rounded reading of the orientation listener; stays ORIENTATION_UNKNOWN until the first
     * reading.
     */
    private var displayRotation: Int = OrientationEventListener.ORIENTATION_UNKNOWN

    /**
     * The tracker is built before the renderer, which takes it, and the worker runs that renderer.
     */
    init {
        orientationListener = object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }
                // Round orientation
                displayRotation = 90 * ((orientation / 90.0).roundToInt())
            }
        }
        orientationListener.enable()
        anchorManager = ArImageTracker(arEventHandler, activity)
        // The renderer draws camera frames into this Flutter texture; its id is what onActive
        // reports as textureId.
        val cameraSurface = textureRegistry.createSurfaceTexture()
        frameRenderer = CameraFeedRenderer(cameraSurface, anchorManager)
        frameWorker = WorkerThread(frameRenderer, 0)
        qrListener = QrCodeScanner(qrEventHandler)
    }

    /**
     * An existing thread is stopped first, so a second start never leaves an old looper running.
     */
    private fun startBackgroundThread() {
        if (backgroundThread != null) {
            stopBackgroundThread()
        }
        backgroundThread = HandlerThread("ARCameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * quitSafely lets queued callbacks run before the looper ends, and join waits for that; if
     * interrupted, the fields stay set and the next start stops the thread again.
     */
    private fun stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread!!.quitSafely()
            try {
                backgroundThread!!.join()
                backgroundThread = null
                backgroundHandler = null
            } catch (e: InterruptedException) {
                // ignore interrupted exception
            }
        }
    }

    /**
     * The job is cancelled first because it reads arSession; the worker and sensors stop before
     * the session closes.
     */
    private fun releaseArSession() {
        detectionJob?.cancel()
        frameWorker.stop(true)
        anchorManager.stopSensorListening()
        sharedCamera = null
        arSession?.close()
        arSession = null
    }

    /**
     * Callers must not hold the background thread while a device is still open, because onClosed
     * arrives there and the wait below would never return.
     */
    private fun closeCameraResources() {
        // Wait for camera to open.
        cameraOpenLock.block()

        captureSession?.close()
        captureSession = null

        if (cameraDevice != null) {
            cameraCloseLock.close()
            cameraDevice?.close()
            cameraCloseLock.block()
        }

        captureImageReader?.close()
        // A photo still pending is finished with false before its reader is dropped.
        photoCaptureListener?.finishSave(false)
        captureImageReader = null
        photoCaptureListener = null
        previewImageReader?.close()
        previewImageReader = null
    }

    /**
     * Example: sensor 90 and display 270 give (360 + 90 + 270) % 360 = 0; with no reading the
     * display term is 0, so the result is just the sensor orientation.
     */
    private fun getJpegOrientation(): Int {
        val surfaceRotation: Int = 0
        return (360 + sensorOrientation + (if (displayRotation == OrientationEventListener.ORIENTATION_UNKNOWN)
            surfaceRotation else displayRotation)) % 360
    }

    /**
     * Called from onActive, once the shared capture session is streaming: ARCore resumes before
     * the renderer learns the resumed state and the worker starts drawing.
     */
    private fun resumeArSessionInternal() {
        arSession!!.resume()
        sessionResumed = true
        frameRenderer.setSession(arSession, sessionResumed)
        frameWorker.start(false)
        anchorManager.startSensorListening()
    }

    /**
     * Returns early, after calling onFailed, if the session cannot be built; otherwise the outcome
     * comes later from the camera callbacks.
     */
    override fun create(
        front: Boolean,
        textureRegistry: TextureRegistry,
        onSuccess: (Any?) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        startBackgroundThread()

        // Creating sessions can throw exceptions if ARCore is not installed, or if the camera
        // permission has not been granted yet. We simply catch these exceptions and report them
        // through onFailed.
        try {
            // SHARED_CAMERA makes ARCore use the Camera2 device that this class opens, rather than
            // opening its own.
            arSession = Session(activity, EnumSet.of(Session.Feature.SHARED_CAMERA))
        } catch (e: UnavailableDeviceNotCompatibleException) {
            onFailed("Could not create AR session")
            return
        } catch (e: Exception) {
            onFailed("Could not create AR session")
            return
        }
        sharedCamera = arSession!!.sharedCamera
        val cameraConfig = arSession!!.cameraConfig
        val cameraId = cameraConfig.cameraId
        // The texture size sets both the renderer buffer and, in openCamera, the JPEG reader size.
        val desiredCameraTextureSize = cameraConfig.textureSize

        frameRenderer.setBufferSize(
            desiredCameraTextureSize.width,
            desiredCameraTextureSize.height
        )

        frameRenderer.setSession(arSession, sessionResumed)
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        sensorOrientation = cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION] ?: 0
        hasFlash = cameraCharacteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE] == true
        val config = arSession!!.config
        // AUTO focus is switched on only when the device lists CONTROL_AF_MODE_AUTO; otherwise the
        // default mode stays.
        if (config.focusMode != Config.FocusMode.AUTO) {
            val focusModes =
                cameraCharacteristics[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES]
            if (focusModes?.contains(CameraMetadata.CONTROL_AF_MODE_AUTO) == true) {
                config.focusMode = Config.FocusMode.AUTO
            }
        }
        arSession!!.configure(config)

        // Stored because the result is known only in asynchronous camera callbacks on the
        // background thread.
        successListener = onSuccess
        errorListener = onFailed

        openCamera()
    }

    override fun resetAnchors() {
        anchorManager.requestClear()
    }

    /**
     * Rendering and sensors stop and ARCore pauses before the camera closes; the thread stops last
     * so the device's onClosed can still arrive on it.
     */
    override fun pause() {
        frameWorker.pause()
        anchorManager.stopSensorListening()
        arSession?.pause()
        closeCameraResources()
        stopBackgroundThread()
        orientationListener.disable()
    }

    /**
     * Leaves the camera and the AR session to pause or release.
     */
    override fun shutdown() {
        orientationListener.disable()
        qrListener.stop()
    }

    /**
     * Expects a successful create, since openCamera reads arSession and sharedCamera; ARCore is
     * resumed again only when onActive fires.
     */
    override fun resume() {
        orientationListener.enable()
        startBackgroundThread()
        openCamera()
    }

    override fun release() {
        // The camera is closed before the AR session it is shared with, and before the thread
        // that its callbacks come on stops.
        closeCameraResources()
        releaseArSession()
        stopBackgroundThread()
    }

    /**
     * Does nothing before a session exists; cancelling the old job means only the latest list is
     * applied.
     */
    override fun setAnchorImages(anchorImages: List<Map<String, Any?>>) {
        if (arSession == null) {
            return
        }
        detectionJob?.cancel()
        detectionJob = GlobalScope.launch (Dispatchers.Default) {
            val imageDatabase = AugmentedImageDatabase(arSession!!)
            for (anchorImage in anchorImages) {
                // Yield before decoding each image
                yield()
                // id and path must be Strings, or the cast throws and ends the job; a missing or
                // non-Double physicalWidth becomes 0.0.
                val name = anchorImage["id"] as String
                val physicalWidth = anchorImage["physicalWidth"] as? Double ?: 0.0

                // Files that BitmapFactory cannot decode are skipped rather than failing the whole
                // list.
                val bitmap = BitmapFactory.decodeFile(anchorImage["path"] as String) ?: continue
                imageDatabase.addImage(name, bitmap, physicalWidth.toFloat())
            }
            // Sets up the image database
            arSession?.let {
                val config = it.config
                config.augmentedImageDatabase = imageDatabase
                it.configure(config)
            }
        }
    }

    /**
     * Only flips the flag; the preview reader keeps handing frames to the scanner either way.
     */
    override fun setQrDetectionEnabled(enabled: Boolean) {
        qrListener.active.set(enabled)
    }

    /**
     * Takes a picture and saves it to [path]. Supports both flash and no flash modes.
     */
    override fun takePicture(
        path: String,
        enableFlash: Boolean,
        result: MethodChannel.Result,
    ) {
        // Copied into locals so the null check holds for the rest of the call even if a close
        // clears the fields.
        val device = cameraDevice
        val imageReader = captureImageReader
        val session = captureSession
        if (device == null || imageReader == null || session == null) {
            postErrorOnMainThread(
                result,
                "Failed taking photo. no camera",
                null
            )
            return
        }

        photoCaptureListener?.finishSave(false)
        photoCaptureListener = PhotoSaver(path, result)

        // The saver receives the JPEG on the background thread and answers result when the image
        // arrives.
        imageReader.setOnImageAvailableListener(photoCaptureListener!!, backgroundHandler)

        val captureBuilder: CaptureRequest.Builder
        try {
            captureBuilder = device.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE
            )
            captureBuilder.addTarget(imageReader.surface)
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation())
            if (hasFlash && enableFlash) {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE)
            }

            // Only failure is handled here; success is reported by the PhotoSaver once the JPEG
            // lands in the reader.
            session.capture(
                captureBuilder.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureFailed(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        failure: CaptureFailure,
                    ) {
                        photoCaptureListener?.finishSave(true)
                        postErrorOnMainThread(
                            result, "Failed taking photo. " + failure.reason, null
                        )
                    }
                }, backgroundHandler
            )
        } catch (e: CameraAccessException) {
            photoCaptureListener?.finishSave(true)
            postErrorOnMainThread(
                result, "Exception taking photo.", e
            )
        }
    }

    /**
     * Creates a new camera capture session shared with ARCore.
     */
    private fun createPreviewSession(device: CameraDevice) {
        // The builder is captured by onConfigured, which starts it as the repeating request.
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        // ARCore's surfaces plus the YUV reader are the repeating targets, so tracking and QR
        // scanning see the same frames.
        val surfaces: MutableList<Surface> =
            sharedCamera!!.arCoreSurfaces
        surfaces.add(previewImageReader!!.surface)
        for (surface in surfaces) {
            builder.addTarget(surface)
        }
        // The JPEG reader is added only after the target loop. It is a session output that the
        // repeating request never fills; only the still capture in takePicture targets it.
        surfaces.add(captureImageReader!!.surface)

        // ARCore's wrapper sees the session state changes before the callbacks below.
        val sessionStateCallback = sharedCamera!!.createARSessionStateCallback(
            object : CameraCaptureSession.StateCallback() {
                // Called when the camera session is first configured.
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    this@ARCamera.captureSession = captureSession
                    setRepeatingRequest(captureSession, builder)
                    // Releases closeCameraResources, which may be waiting for this open to finish.
                    cameraOpenLock.open()
                }

                override fun onReady(captureSession: CameraCaptureSession) {
                }

                override fun onClosed(captureSession: CameraCaptureSession) {
                }

                // Called when the camera session cannot be configured successfully.
                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    cameraOpenLock.open()
                    errorListener?.invoke("Could not create preview (configureFailed)")
                    errorListener = null
                    successListener = null
                }

                // Example: a 1920x1080 texture is reported as previewWidth 1080 and previewHeight
                // 1920, since width and height are swapped here.
                override fun onActive(captureSession: CameraCaptureSession) {
                    resumeArSessionInternal()
                    val cameraConfig = arSession!!.cameraConfig
                    val desiredCameraTextureSize = cameraConfig.textureSize


                    val map = mapOf(
                        "textureId" to frameRenderer.textureId?.toInt(),
                        "previewWidth" to desiredCameraTextureSize.height,
                        "previewHeight" to desiredCameraTextureSize.width,
                        "hasFlash" to hasFlash,
                        "hasAnchorImages" to true,
                        "hasVisualisation" to false,
                    )
                    // Only the first activation after create reaches a listener; later ones find
                    // both null.
                    successListener?.invoke(map)
                    errorListener = null
                    successListener = null
                }

            }, backgroundHandler
        )
        try {
            // The JPEG surface must be in this list, or the still capture in takePicture could not
            // target it.
            device.createCaptureSession(surfaces, sessionStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            // Clearing the device skips the onClosed wait in closeCameraResources, and opening the
            // lock ends its first wait.
            cameraDevice = null
            cameraOpenLock.open()
            errorListener?.invoke("Could not create preview (configureFailed)")
            errorListener = null
            successListener = null
        }
    }

    /**
     * Starts the repeating capture request for the session.
     */
    private fun setRepeatingRequest(session: CameraCaptureSession, builder: CaptureRequest.Builder) {
        // No callback or handler is passed, so per-frame results are not observed.
        session.setRepeatingRequest(builder.build(), null, null)
    }

    /**
     * Flutter expects MethodChannel results to be answered on the platform thread, hence the main
     * looper.
     */
    private fun postErrorOnMainThread(result: MethodChannel.Result?, msg: String, stack: Any?) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(ErrorEventRunnable(result, msg, stack))
    }

    /**
     * Needs arSession and sharedCamera from create; the open lock stays closed until
     * configuration, an error or a thrown exception opens it.
     */
    @SuppressLint("MissingPermission")
    protected fun openCamera() {
        val cameraConfig = arSession!!.cameraConfig
        val cameraId = cameraConfig.cameraId
        val desiredCameraImageSize = cameraConfig.imageSize
        val desiredCameraTextureSize = cameraConfig.textureSize

        // From here closeCameraResources blocks until this open attempt has an outcome.
        cameraOpenLock.close()

        // The two kinds of images we're pulling from the camera are JPEG (for snap shots)
        // and YUV_420_888 (for computation)
        captureImageReader = ImageReader.newInstance(
            desiredCameraTextureSize.width, desiredCameraTextureSize.height, ImageFormat.JPEG, 2
        )
        // Two buffers per reader; the YUV one uses ARCore's CPU image size, the JPEG one the
        // texture size.
        previewImageReader = ImageReader.newInstance(
            desiredCameraImageSize.width,
            desiredCameraImageSize.height,
            ImageFormat.YUV_420_888,
            2
        )
        previewImageReader!!.setOnImageAvailableListener(qrListener, backgroundHandler)


        // ARCore is told about the app's extra surface before the device opens, as the shared
        // session will include it.
        sharedCamera!!.setAppSurfaces(cameraId, listOf(previewImageReader!!.surface))

        // ARCore's wrapper sees device state changes before the callbacks below.
        val stateCallback = sharedCamera!!.createARDeviceStateCallback(object : CameraDevice.StateCallback() {
            override fun onOpened(cameraDevice: CameraDevice) {
                this@ARCamera.cameraDevice = cameraDevice
                // The device is stored before the session is built, so a close during
                // configuration can still reach it.
                createPreviewSession(cameraDevice)
            }

            // Opens the lock first so the wait inside closeCameraResources returns at once. The
            // device is closed here, as onClosed comes on this thread and can't be waited for.
            override fun onDisconnected(cameraDevice: CameraDevice) {
                cameraOpenLock.open()
                cameraDevice.close()
                this@ARCamera.cameraDevice = null
                closeCameraResources()
            }

            // Lock, device and listeners are handled as in onDisconnected, but the failure is
            // reported instead of tearing down.
            override fun onError(cameraDevice: CameraDevice, error: Int) {
                cameraOpenLock.open()
                cameraDevice.close()
                this@ARCamera.cameraDevice = null
                errorListener?.invoke("Could not open camera $error")
                errorListener = null
                successListener = null
            }

            // Wakes the wait in closeCameraResources.
            override fun onClosed(cameraDevice: CameraDevice) {
                this@ARCamera.cameraDevice = null
                cameraCloseLock.open()
            }
        }, backgroundHandler)

        try {
            cameraManager.openCamera(
                cameraId, stateCallback, backgroundHandler
            )
        } catch (e: CameraAccessException) {
            // Each exception path unblocks waiters, drops the AR session so a later openCamera
            // cannot reuse it, and reports a short code.
            cameraOpenLock.open()
            releaseArSession()
            errorListener?.invoke("Could not open camera CAE")
            errorListener = null
            successListener = null
        } catch (e: IllegalArgumentException) {
            cameraOpenLock.open()
            releaseArSession()
            errorListener?.invoke("Could not open camera IAE")
            errorListener = null
            successListener = null
        } catch (e: SecurityException) {
            cameraOpenLock.open()
            releaseArSession()
            errorListener?.invoke("Could not open camera SE")
            errorListener = null
            successListener = null
        }

    }

    /**
     * Always answers with the code ARError; a null result makes it a no-op.
     */
    private class ErrorEventRunnable   constructor(
        private val result: MethodChannel.Result?, private val message: String, private val details: Any?
    ) :
        Runnable {
        override fun run() {
            result?.error("ARError", message, details)
        }
    }
}
