package com.example.bluetoothtest

import android.util.Log

/** The audio live log lines: every producer writes through here under one tag. */
object AudioLiveLog {
    private const val TAG = "BluetoothVideo"

    /** Writes one ready-made line. */
    fun info(line: String) {
        // A failing Log call must not throw into the audio thread that emitted the line.
        runCatching { Log.i(TAG, line) }
    }

    /** Records a failure at [stage]: the error's class and message, or [message] without one. */
    fun failure(stage: String, error: Throwable?, message: String? = null) {
        val text = (message ?: error?.message ?: "").take(200).replace('|', '/')
        val kind = error?.javaClass?.simpleName ?: "none"
        runCatching {
            Log.w(TAG, "BENCHMARK audio_live_failure: stage=$stage | error=$kind | message=$text", error)
        }
    }
}
