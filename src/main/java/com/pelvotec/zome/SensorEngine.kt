/*
 * Connects a Flutter method channel to the device accelerometer and gyroscope, and passes each
 * reading's three axis values to native code through setAccelerometer and setGyroscope. The init
 * block creates the channel and fetches the SensorManager. "enable" and "disable" calls are
 * counted in enableCount: sensors start on the first enable and stop when the count falls back to
 * zero. "onPause" and "onResume" stop and restart the sensors without changing the count.
 * startSensors fills the four sensor and listener fields and stopSensors clears them, and onResume
 * reads a null accelerometerListener as "not running".
 */
package com.pelvotec.zome

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SensorEngine(
    context: Context,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    private lateinit var methodChannel: MethodChannel
    private lateinit var sensorManager: SensorManager

    // Number of outstanding "enable" requests; sensors run while it is above zero.
    private var enableCount = 0
    /**
     * These stay null until startSensors runs, and become null again after stopSensors;
     * getDefaultSensor also returns null on a device without that sensor type.
     */
    private var accelerometer: Sensor? = null
    private var gyroscope: Sensor? = null
    /**
     * These are kept so stopSensors can unregister the same objects that were registered.
     */
    private var accelerometerListener: SensorEventListener? = null
    private var gyroscopeListener: SensorEventListener? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "onResume" -> {
                // Pause and resume leave enableCount unchanged, so sensors that were enabled
                // before a pause start again here; sensors still running are left as they are.
                if (enableCount > 0 && accelerometerListener == null) {
                    startSensors()
                }
                result.success(null)
            }
            "onPause" -> {
                // This step is skipped at a count of zero; stopSensors nulls
                // accelerometerListener, so the next onResume restarts the sensors.
                if (enableCount > 0) {
                    stopSensors()
                }
                result.success(null)
            }
            "enable" -> {
                // For example, enable then enable gives counts 1 and 2 with one startSensors call;
                // disable then disable gives 1 and then 0, and only the second calls stopSensors.
                if (enableCount == 0) {
                    startSensors()
                }
                enableCount++
                result.success(null)
            }
            "disable" -> {
                enableCount--
                if (enableCount == 0) {
                    stopSensors()
                }
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    external fun setAccelerometer(x: Float, y: Float, z: Float)

    external fun setGyroscope(x: Float, y: Float, z: Float)

    /**
     * Clearing all four fields lets a later onResume or first enable build fresh listeners.
     */
    fun stopSensors() {
        sensorManager.unregisterListener(accelerometerListener)
        sensorManager.unregisterListener(gyroscopeListener)
        accelerometer = null
        accelerometerListener = null
        gyroscope = null
        gyroscopeListener = null
    }

    /**
     * Each call builds new listener objects; onMethodCall calls it only on enable at count zero,
     * or on resume when accelerometerListener is null.
     */
    fun startSensors() {
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        accelerometerListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                var x = 0.0f
                var y = 0.0f
                var z = 0.0f

                // The axes default to zero when the event has fewer than three entries; an event
                // with values 0.1, 9.8 and 0.3 passes all three on.
                if (event.values.size >= 3) {
                    x = event.values[0]
                    y = event.values[1]
                    z = event.values[2]
                }

                setAccelerometer(x, y, z)
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            }
        }

        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        gyroscopeListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                var x = 0.0f
                var y = 0.0f
                var z = 0.0f

                if (event.values.size >= 3) {
                    x = event.values[0]
                    y = event.values[1]
                    z = event.values[2]
                }

                setGyroscope(x, y, z)
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            }
        }

        sensorManager.registerListener(
            accelerometerListener,
            accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL
        )

        sensorManager.registerListener(
            gyroscopeListener,
            gyroscope,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * Runs at construction: registers this object for "zome/sensorEngine", the channel name the
     * Dart side must use, and sets sensorManager, which startSensors and stopSensors dereference.
     */
    init {
        methodChannel = MethodChannel(messenger, "zome/sensorEngine")
        methodChannel.setMethodCallHandler(this)
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

}
