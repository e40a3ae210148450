package com.example.bluetoothtest

import android.content.Intent
import android.util.Log

// Test switches armed via EXTRA_* launch intents. Only a debug build reads them; a release build
// keeps every switch at its default.
object CocAvailabilitySwitches {
    const val EXTRA_PARTIAL_CLEANUP = "test_listen_partial_cleanup"

    const val EXTRA_LEDGER_PERSIST = "test_coc_ledger_persist"
    const val EXTRA_LISTEN_WATCHDOG_MS = "test_call_listen_watchdog_ms"

    // ON by default; a debug launch may turn it off.
    const val EXTRA_CALLS_UNAVAILABLE = "test_calls_unavailable_status"

    const val MAX_WATCHDOG_MS = 60_000L
    const val DEFAULT_WATCHDOG_MS = 5_000L
    const val DEFAULT_STALL_MS = 5_000L

    @Volatile
    var partialCleanup: Boolean = false

    @Volatile
    var ledgerPersist: Boolean = false

    /** 0 disables the watchdog in a debug build. A release build ignores its input. */
    @Volatile
    var listenWatchdogMs: Long = DEFAULT_WATCHDOG_MS

    @Volatile
    var callsUnavailableStatus: Boolean = true

    /** The stall window: a disabled watchdog keeps the default, never infinity. */
    val stallMs: Long
        get() = if (listenWatchdogMs > 0) listenWatchdogMs else DEFAULT_WATCHDOG_MS

    /** Reads the switches from the launch intent. */
    fun readLaunchExtras(intent: Intent) {
        // && short-circuits, so a release build never reads these extras.
        partialCleanup = BuildConfig.DEBUG && intent.getBooleanExtra(EXTRA_PARTIAL_CLEANUP, false)
        ledgerPersist = BuildConfig.DEBUG && intent.getBooleanExtra(EXTRA_LEDGER_PERSIST, false)
        // Examples in a debug build: 90000 becomes 60000, -5 becomes 0, an absent extra gives
        // 5000.
        listenWatchdogMs = if (BuildConfig.DEBUG) {
            // A nonpositive request is precisely "no watchdog".
            watchdogMs(intent.getIntExtra(EXTRA_LISTEN_WATCHDOG_MS, DEFAULT_WATCHDOG_MS.toInt()).toLong())
        } else {
            DEFAULT_WATCHDOG_MS
        }
        // A release build always keeps this true; a debug build defaults to true.
        callsUnavailableStatus =
            !BuildConfig.DEBUG || intent.getBooleanExtra(EXTRA_CALLS_UNAVAILABLE, true)
        // The injection string is forced to null outside a debug build.
        CallListenInject.value =
            if (BuildConfig.DEBUG) intent.getStringExtra("test_call_listen_inject") else null
        CocListenInject.value = if (BuildConfig.DEBUG) intent.getStringExtra(CocListenInject.EXTRA) else null

        // Logged only in a debug build, after every switch is assigned.
        if (BuildConfig.DEBUG) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK call_availability_switches: " +
                    "partialCleanup=$partialCleanup | ledgerPersist=$ledgerPersist | " +
                    "listenWatchdogMs=$listenWatchdogMs | " +
                    "callsUnavailableStatus=$callsUnavailableStatus | " +
                    "inject=${CallListenInject.value ?: "none"}",
            )
        }
    }

    /**
     * 0 turns the watchdog off; stallMs then falls back to DEFAULT_WATCHDOG_MS.
     */
    fun watchdogMs(requested: Long): Long =
        if (requested > 0L) requested.coerceAtMost(MAX_WATCHDOG_MS) else 0L
}
