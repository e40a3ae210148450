package com.example.bluetoothtest

import android.util.Log
import java.util.Collections

/**
 * Guard that keeps Bluetooth start paths from running during the encoder bench.
 *
 * While ACTIVE, every [check] records the attempted site, emits a report via the
 * injectable [report] hook, and throws [IllegalStateException]. While inactive,
 * [check] returns immediately.
 */
object EncoderBenchGuard {
    /** True only while the encoder bench is running. */
    @Volatile
    var active: Boolean = false
        private set

    private val violationSites = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Reporting hook. Default writes the violation line to logcat.
     */
    @Volatile
    internal var report: (String) -> Unit = { Log.e("BluetoothVideo", it) }

    fun activate() {
        // Cleared before the flag is set, so a check that runs just after activation is never
        // wiped. Sites from an earlier bench are dropped here.
        violationSites.clear()
        active = true
    }

    fun deactivate() {
        // Sites are kept on deactivation, so the count can still be read after the bench ends.
        active = false
    }

    /** Number of Bluetooth start attempts recorded during the current bench. */
    val violations: Int
        get() = violationSites.size

    /** The Bluetooth start sites attempted during the current bench. */
    fun violationSites(): List<String> =
        synchronized(violationSites) { violationSites.toList() }

    /**
     * Runtime guard for a Bluetooth start path. No-op unless the bench is
     * active; otherwise records the site, reports the violation, and throws.
     */
    @JvmStatic
    fun check(site: String) {
        if (!active) return
        // Recorded before reporting and throwing, so the violation is counted even if the caller
        // catches the exception or the hook throws.
        violationSites += site
        report(
            "BENCHMARK encoder_bench: " +
                "event=violation | site=$site | reason=bluetooth_start_during_encoder_bench"
        )
        // Throwing aborts the Bluetooth start path instead of letting it run alongside the bench.
        throw IllegalStateException("Bluetooth start path '$site' ran during test_encoder_bench")
    }
}
