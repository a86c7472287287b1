/*
 * Turns ARCore augmented-image detections into add, remove and update events on the ar event sink,
 * each posted to the main looper. processFrame runs once per frame. It first honours a pending
 * clear raised by requestClear, then anchors newly tracking images and drops stopped ones, then
 * projects every tracked anchor to normalized device coordinates. A gravity listener, started and
 * stopped by startSensorListening and stopSensorListening, writes the latest gravity vector under
 * stateLock. processFrame reads that vector under the same lock to derive the roll angle sent with
 * each update.
 */
package com.pelvotec.zome.ar

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import com.google.ar.core.Anchor
import com.google.ar.core.AugmentedImage
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.atan2

class ArImageTracker(private val arEventHandler: ArEventHandler, context: Context) {
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Start and stop both test this field to decide whether a listener is registered, so repeated
     * calls do nothing.
     */
    private var gravitySensor: Sensor? = null
    private var sensorListener: SensorEventListener? = null
    private var gravityX: Double = 0.0
    private var gravityY: Double = 0.0
    private var gravityZ: Double = 0.0
    /**
     * Keyed by image name, each entry pairs the image with the anchor created at its center pose
     * when it first reached TRACKING, so a name gets one add event until it is removed or cleared.
     */
    private val trackedImages = mutableMapOf<String, Pair<AugmentedImage, Anchor>>()
    /**
     * requestClear may set this from any thread; processFrame consumes it, so anchors are detached
     * on the frame thread.
     */
    private val clearRequested = AtomicBoolean(false)
    /**
     * Guards only the three gravity components shared by the sensor callback and processFrame.
     */
    private val stateLock = ReentrantLock()

    // Buffers reused for projecting anchors on every frame
    private val nearPlane = 0.2f
    private val farPlane = 1000f
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val imagePoseMatrix = FloatArray(16)
    private val projectionViewMatrix = FloatArray(16)
    private val modelViewProjectionMatrix = FloatArray(16)
    /**
     * Homogeneous origin with w = 1, so multiplying it by the model-view-projection matrix gives
     * the clip position of the anchor's center.
     */
    private val anchorPoint = floatArrayOf(0f, 0f, 0f, 1f)
    private val clipPosition = FloatArray(4)

    fun stopSensorListening() {
        if (this.gravitySensor == null) {
            return
        }
        sensorManager.unregisterListener(this.sensorListener)
        this.gravitySensor = null
        this.sensorListener = null
    }

    fun requestClear() {
        clearRequested.set(true)
    }

    fun startSensorListening() {
        if (this.gravitySensor != null) {
            return
        }
        this.gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        this.sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events with fewer than three values are ignored, and the previous gravity stays
                // in place.
                if (event.values.size < 3) {
                    return
                }
                stateLock.withLock {
                    this@ArImageTracker.gravityX = event.values[0].toDouble()
                    this@ArImageTracker.gravityY = event.values[1].toDouble()
                    this@ArImageTracker.gravityZ = event.values[2].toDouble()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        sensorManager.registerListener(this.sensorListener, this.gravitySensor, SensorManager.SENSOR_DELAY_FASTEST)
    }

    fun processFrame(frame: Frame) {
        // compareAndSet resets the flag in the same step, so one request clears once; a request
        // made after this check is handled on the next frame.
        if (clearRequested.compareAndSet(true, false)) {
            for ((_, value) in trackedImages) {
                value.second.detach()
            }
            trackedImages.clear()
        }

        val updatedImages = frame.getUpdatedTrackables(AugmentedImage::class.java)
        // With no updated images and none tracked the frame returns early, so no update events are
        // posted for it.
        if (updatedImages.isEmpty() && trackedImages.isEmpty()) {
            return
        }

        for (img in updatedImages) {
            val state = img.trackingState ?: continue
            when (state) {
                TrackingState.TRACKING -> {
                    val id = img.name
                    // An image already in the map is not re-anchored; later TRACKING updates only
                    // feed the projection loop below.
                    if (!trackedImages.containsKey(id)) {
                        val newAnchor = img.createAnchor(img.centerPose)
                        trackedImages[id] = Pair(img, newAnchor)
                        // The event is posted to the main looper, and the sink is read there; if
                        // it is null the event is dropped.
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            arEventHandler.eventSink?.success(mapOf("type" to "add", "name" to id))
                        }
                    }
                }
                TrackingState.STOPPED -> {
                    val name = img.name
                    // The remove event is posted whether or not the name had been added.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        arEventHandler.eventSink?.success(mapOf("type" to "remove", "name" to name))
                    }
                    // With no entry for the name the chain yields null and nothing is detached.
                    trackedImages.remove(name)?.second?.detach()
                }
                else -> {}
            }
        }

        // Tracked images update positions every frame
        val camera = frame.camera
        // The projection and view matrices are refreshed once per frame and shared by every anchor
        // in the loop.
        camera.getProjectionMatrix(projectionMatrix, 0, nearPlane, farPlane)
        camera.getViewMatrix(viewMatrix, 0)

        for ((name, pair) in trackedImages) {
            val img = pair.first
            val anchor = pair.second
            anchor.pose.toMatrix(imagePoseMatrix, 0)

            // clip = projection × view × pose × (0, 0, 0, 1); dividing x, y and z by w then gives
            // NDC.
            Matrix.multiplyMM(projectionViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
            Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionViewMatrix, 0, imagePoseMatrix, 0)
            Matrix.multiplyMV(clipPosition, 0, modelViewProjectionMatrix, 0, anchorPoint, 0)

            // A w near zero puts the anchor on the camera plane, where the division would blow up,
            // so that image gets no update this frame.
            if (clipPosition[3] < TOLERANCE && clipPosition[3] > -TOLERANCE) {
                continue
            }

            // Example: clip (2, 1, 0.5, 4) gives ndc (0.5, 0.25, 0.125); x and y inside −1..1 fall
            // within the view.
            val ndc = doubleArrayOf(
                clipPosition[0].toDouble() / clipPosition[3].toDouble(),
                clipPosition[1].toDouble() / clipPosition[3].toDouble(),
                clipPosition[2].toDouble() / clipPosition[3].toDouble()
            )

            val zRot: Double
            stateLock.withLock {
                // atan2(x, y) is the angle of gravity in the device's x-y plane: gravity (0, 9.8,
                // 0) gives 0, and (9.8, 0, 0) gives π/2. Before any sensor event both components
                // are 0, giving 0.
                zRot = atan2(this.gravityX, this.gravityY)
            }

            // Post to main thread for Flutter EventChannel
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // A fresh ndc array per image means the posted value is not altered by later
                // frames.
                arEventHandler.eventSink?.success(mapOf(
                    "type" to "update",
                    "name" to name,
                    "ndc" to ndc,
                    "zRot" to zRot
                ))
            }
        }
    }

    companion object {
        // Anchors whose clip-space w is this close to zero are skipped
        private const val TOLERANCE = 0.00390625f
    }
}
