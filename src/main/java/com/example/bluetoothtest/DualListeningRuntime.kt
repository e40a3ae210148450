package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log

/**
 * Process-wide instances backed by the real clock and the system log.
 */
object DualListeningRuntime {
    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
     */
    val settle = DualSettleGate(SystemClock::elapsedRealtime)

    fun log(line: String) {
        // Debug builds prefix "BENCHMARK "; release builds log the line unchanged.
        Log.i("BluetoothVideo", if (BuildConfig.DEBUG) "BENCHMARK $line" else line)
    }
}
