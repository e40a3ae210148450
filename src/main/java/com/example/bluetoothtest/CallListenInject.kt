package com.example.bluetoothtest

import android.util.Log
import java.io.IOException

/**
 * Debug-only test injection for the call listen path: [value] selects a failure mode, and every
 * check is gated on BuildConfig.DEBUG.
 */
object CallListenInject {
    const val EXTRA = "test_call_listen_inject"
    const val CALL_ROLE = "private-call"

    // Injection modes:
    //  - hang: the private-call role blocks forever (see hangForever).
    //  - control_fail: failControlIfRequested throws InjectedControlFailure.
    const val HANG = "hang"
    const val CONTROL_FAIL = "control_fail"

    /** Test-harness injection seam, not user behavior. */
    @Volatile
    var value: String? = null

    /** True in debug builds when hang mode is set and [role] is the private-call role. */
    fun hangRequested(role: String): Boolean = BuildConfig.DEBUG && role == CALL_ROLE && value == HANG

    fun failControlIfRequested() {
        // As an IOException, this takes the same catch paths as a real I/O failure.
        if (BuildConfig.DEBUG && value == CONTROL_FAIL) throw InjectedControlFailure()
    }

    /** Blocks the calling thread forever, ignoring interrupts. */
    fun hangForever(): Nothing {
        // Logged once, before the thread blocks.
        Log.i("BluetoothVideo", "BENCHMARK call_listen_inject: mode=hang | role=$CALL_ROLE")
        while (true) {
            // Interrupts are swallowed and the sleep restarts, so interrupting cannot end the
            // hang. Thread.sleep also clears the interrupt flag when it throws.
            try {
                Thread.sleep(Long.MAX_VALUE)
            } catch (e: InterruptedException) {
            }
        }
    }

    /**
     * The message names the mode and the extra, so an injected failure can be told apart from a
     * real one in logs.
     */
    class InjectedControlFailure :
        IOException("injected control server failure (test_call_listen_inject=$CONTROL_FAIL)")
}
