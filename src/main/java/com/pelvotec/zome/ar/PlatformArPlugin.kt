/*
 * Bridges Flutter's platform_ar method channel to one camera session at a time and exposes two
 * event channels, platform_ar/qr and platform_ar/ar, whose handlers go into each session it
 * creates. Enable and disable only record a requested facing and then run applyRequestedMode, a
 * state machine over cameraState and currentMode. That machine re-runs itself after each
 * asynchronous step, so a request made mid-transition is applied afterwards. Opening resolves the
 * shared support status first, then checks the camera permission, then picks an AR or QR session
 * by facing and support. The remaining calls forward to the current session and do nothing when
 * there is none.
 */
package com.pelvotec.zome.ar

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

class PlatformArPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
    private val textureRegistry: TextureRegistry
) :
    MethodChannel.MethodCallHandler {
    /**
     * Opening and Closing make applyRequestedMode return early. Only Opening lasts across an
     * asynchronous callback, because shutdown sets Closing and then Closed within one call.
     */
    enum class CameraState {
        Closed,
        Opening,
        Open,
        Closing
    }

    /**
     * Closed means no camera and serves for both the requested and the current facing.
     */
    enum class CameraFacing {
        Closed,
        Front,
        Back
    }

    private val channel: MethodChannel


    private var cameraSession: ArViewHandler? = null
    private var cameraState: CameraState = CameraState.Closed
    /**
     * Set by enable and disable, and reset to Closed when opening fails or permission is missing;
     * applyRequestedMode keeps working until currentMode equals it.
     */
    private var requestedMode: CameraFacing = CameraFacing.Closed
    /**
     * Changes only when a session reports ready, or during shutdown.
     */
    private var currentMode: CameraFacing = CameraFacing.Closed
    private val qrEventHandler: ArEventHandler
    private val arEventHandler: ArEventHandler

    /**
     * Shared by every plugin instance; supportStatus Unknown makes the next open run the support
     * check again.
     */
    companion object instance {
        var supportStatus = SupportStatus.Unknown
        var paused = false
        var isInstallRequested = false
    }

    init {
        // add QR code event handler to the channel
        val qrCodeEventChannel = EventChannel(messenger, "platform_ar/qr")
        qrEventHandler = ArEventHandler()
        qrCodeEventChannel.setStreamHandler(qrEventHandler)

        // add AR image detection event handler to the image channel
        val arEventChannel = EventChannel(messenger, "platform_ar/ar")
        arEventHandler = ArEventHandler()
        arEventChannel.setStreamHandler(arEventHandler)

        // add general event handler to the channel
        channel = MethodChannel(messenger, "platform_ar")
        channel.setMethodCallHandler(this)
    }


    /**
     * Returns at once when nothing differs or a transition is underway; each callback that ends a
     * transition calls it again. Example: enable(back) while closed with Unknown support starts
     * checkSupport and returns. Its callback stores the status and recurses into the open path. A
     * disable arriving before cameraReady is held off by Opening until the ready callback re-runs
     * this, sees Back against Closed and shuts down. Any other difference, including switching
     * front to back, goes through shutdown first, and the closing recursion then opens the new
     * facing.
     */
    fun applyRequestedMode() {
        if (requestedMode == currentMode) {
            return
        }
        if (cameraState == CameraState.Closing || cameraState == CameraState.Opening) {
            return
        }

        // Turn on
        if (requestedMode != CameraFacing.Closed && currentMode == CameraFacing.Closed) {
            // Start the request chain where any of them may invoke applyRequestedMode
            // Checking support
            if (supportStatus == SupportStatus.Unknown) {
                ArCameraSupport.checkSupport(activity) { supported: SupportStatus ->
                    val anyAr = supported == SupportStatus.Supported
                    // report status to flutter via channel
                    supportStatus = supported
                    channel.invokeMethod(
                        "cameraSupportUpdate",
                        mapOf(
                            "deviceAR" to anyAr,
                            "anchorImages" to anyAr,
                            "sceneVisualisation" to false
                        )
                    )
                    applyRequestedMode()
                }
                return
            }

            // Start
            cameraState = CameraState.Opening
            // Check that we have permissions
            if (!hasCameraPermission()) {
                // Without permission the request itself is dropped, so nothing retries until
                // enable is called again.
                channel.invokeMethod("cameraError", "Missing permissions")
                cameraState = CameraState.Closed
                requestedMode = CameraFacing.Closed
                return
            }

            // Create camera session
            val turnOn = requestedMode
            // turnOn is captured so the callbacks compare against the facing they opened, not
            // whatever requestedMode holds by then.
            val session = createCameraSession(turnOn)

            cameraSession = session
            // Both callbacks post their state changes to the main looper, so cameraState and the
            // channel are touched on the main thread.
            session.create(turnOn == CameraFacing.Front, textureRegistry, { textureId: Any? ->
                Handler(Looper.getMainLooper()).post {
                    currentMode = turnOn
                    cameraState = CameraState.Open
                    channel.invokeMethod("cameraReady", textureId)
                    applyRequestedMode()
                }
            }) { errorMessage: String ->
                Handler(Looper.getMainLooper()).post {
                    channel.invokeMethod("cameraError", errorMessage)
                    cameraState = CameraState.Closed
                    cameraSession = null
                    // Apply a request that changed meanwhile, else drop the failed one
                    if (requestedMode != turnOn) {
                        applyRequestedMode()
                    } else {
                        requestedMode = CameraFacing.Closed
                    }
                }
            }
        } else {  // Shutdown
            // release and shutdown run synchronously here, so the state passes through Closing to
            // Closed within this call.
            channel.invokeMethod("cameraDisabled", null)

            cameraState = CameraState.Closing
            cameraSession?.release()
            cameraSession?.shutdown()
            
            cameraSession = null
            currentMode = CameraFacing.Closed
            cameraState = CameraState.Closed
            // Apply any changes that happened while we were in transition
            applyRequestedMode()
        }
    }

    /**
     * Generic method for calling.
     *
     * @param call   The [MethodCall].
     * @param result A [MethodChannel.Result] used for submitting the result of the call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enable" -> {
                // A missing or non-Boolean front value makes these casts throw before the result
                // is answered.
                val args = call.arguments as Map<*, *>
                val front = args["front"] as Boolean

                // The call is answered before the camera opens; readiness and errors arrive later
                // as cameraReady or cameraError calls.
                result.success(null)

                requestedMode = if (front) {
                    CameraFacing.Front
                } else {
                    CameraFacing.Back
                }

                applyRequestedMode()
            }

            "disable" -> {
                result.success(null)
                requestedMode = CameraFacing.Closed
                applyRequestedMode()
            }

            "getPlatformARSupport" -> {
                // The check runs even when a status is already known, and the call is answered at
                // once; the status reaches Flutter later through cameraSupportUpdate, and no open
                // is triggered.
                ArCameraSupport.checkSupport(activity) { supported: SupportStatus ->
                    val anyAr = supported == SupportStatus.Supported
                    // report status to flutter via channel
                    supportStatus = supported
                    channel.invokeMethod(
                        "cameraSupportUpdate",
                        mapOf(
                            "deviceAR" to anyAr,
                            "anchorImages" to anyAr,
                            "sceneVisualisation" to false
                        )
                    )
                }
                result.success(null)
            }

            "enableQRDetection" -> {
                // Only the current session receives the setting; with no session the call still
                // succeeds.
                cameraSession?.setQrDetectionEnabled(true)

                // No need to start camera here
                result.success(null)
            }

            "disableQRDetection" -> {
                cameraSession?.setQrDetectionEnabled(false)

                // No need to start camera here
                result.success(null)
            }

            "setARDetectionImages" -> {
                val args = call.arguments as List<Map<String, Any>>
                cameraSession?.setAnchorImages(args)

                result.success(null)
            }

            "resume" -> {
                cameraSession?.resume()
                result.success(null)
                // Resetting to Unknown makes the next open run checkSupport again.
                supportStatus = SupportStatus.Unknown // reset support status
                paused = false
            }

            "pause" -> {
                cameraSession?.pause()
                result.success(null)
            }
            
            "resetAnchors" -> {
                cameraSession?.resetAnchors()
                result.success(null)
            }

            "takePicture" -> {
                val args = call.arguments as Map<*, *>
                val url = args["path"] as String
                val torch = args["flash"] as Boolean
                // With no session the call succeeds with null; otherwise result is handed to the
                // session.
                val camera = cameraSession
                if (camera == null) {
                    result.success(null)
                    return
                }
                camera.takePicture(url, torch, result)
            }

            "setARVisualisationOptions" -> {
                result.success(null)
            }


            else -> result.notImplemented()
        }
    }


    fun createCameraSession(transitionMode: CameraFacing): ArViewHandler {
        // Decide which camera view implementation to use based on requested mode and device support
        val useArHandler = transitionMode != CameraFacing.Front && supportStatus == SupportStatus.Supported

        if (useArHandler) {
            return ARCamera(activity, textureRegistry, qrEventHandler, arEventHandler)
        }

        return QrCameraPlugin(activity, qrEventHandler)
    }

    /**
     * @return whether the camera permission is granted
     */
    fun hasCameraPermission(): Boolean {
        // Checked on each open, so a permission revoked while closed makes the next enable fail
        // with cameraError.
        return ContextCompat.checkSelfPermission(
            this.activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
}
