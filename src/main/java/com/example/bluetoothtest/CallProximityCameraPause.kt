/*
 * Pauses the call camera when the proximity sensor reads near while the user's camera is on and
 * audio goes to the earpiece. Sensor events and update() both feed evaluate(), which asks the
 * policy for a desired state, optionally passes it through the debounce, and calls onPauseChanged
 * only when the state flips. start() registers the listener; stop() unregisters it and resets
 * state without calling onPauseChanged.
 */
package com.example.bluetoothtest

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

class CallProximityCameraPause(
    context: Context,
    private val onPauseChanged: (Boolean) -> Unit
) : SensorEventListener {
    /**
     * If either lookup returns null, available is false and start() does nothing.
     */
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val sensor = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    val available: Boolean get() = sensor != null
    var paused = false
        private set

    private var userCameraOn = false
    private var earpiece = false
    private var near = false
    private val debounce = ProximityPauseDebounce()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-runs evaluate when the debounce asks for a later check, so a held decision can land
     * without a new sensor event or update.
     */
    private val recheck = Runnable { evaluate() }

    fun start() {
        val s = sensor ?: return
        // A registration failure is swallowed, and the sensor then stays off silently.
        runCatching { sensors?.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() {
        runCatching { sensors?.unregisterListener(this) }
        handler.removeCallbacks(recheck)
        near = false
        paused = false
        // Clears the debounce so a later start begins with no held decision.
        debounce.clearedExternally()
    }

    fun update(userCameraOn: Boolean, earpiece: Boolean) {
        this.userCameraOn = userCameraOn
        this.earpiece = earpiece
        evaluate()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val s = sensor ?: return
        // An event with no values passes Float.MAX_VALUE as the distance.
        near = ProximityCameraPausePolicy.isNear(
            event.values.firstOrNull() ?: Float.MAX_VALUE,
            s.maximumRange
        )
        evaluate()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun evaluate() {
        // Cancelling first keeps at most one recheck queued; the debounce posts a new one if it
        // still needs it.
        handler.removeCallbacks(recheck)
        val eligible = userCameraOn && earpiece
        val desired = ProximityCameraPausePolicy.shouldPause(
            enabled = true,
            userCameraOn = userCameraOn,
            earpiece = earpiece,
            near = near
        )
        val newPaused = if (CameraSwitches.proximityPauseHysteresis) {
            // Outside the eligible state the policy result applies at once and the debounce
            // history is dropped.
            if (!eligible) {
                debounce.clearedExternally()
                desired
            } else {
                val decision = debounce.decide(SystemClock.elapsedRealtime(), desired, paused)
                decision.recheckInMs?.let { handler.postDelayed(recheck, it) }
                // A null apply keeps the current state while the debounce waits.
                decision.apply ?: paused
            }
        } else {
            desired
        }
        if (newPaused == paused) return
        paused = newPaused
        if (BuildConfig.DEBUG) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK call_proximity_camera: paused=$newPaused | near=$near | " +
                    "earpiece=$earpiece | cameraOn=$userCameraOn"
            )
        }
        onPauseChanged(newPaused)
    }
}
