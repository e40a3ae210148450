package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Detects a wedged native GATT client from a run of central connect failures.
 *
 * A failure is counted only when:
 *  - the Android status is GATT_NO_RESOURCES (0x80);
 *  - the failure arrived immediately ([GattNativeClientWedgeGuard.immediateMs]);
 *  - no central connection is currently held.
 *
 * Any other failure clears the count. Detection fires once
 * [GattNativeClientWedgeGuard.threshold] counted failures fall within
 * [GattNativeClientWedgeGuard.windowMs], and it holds until a successful connect.
 */
class NativeClientWedgeDetector(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    enum class Outcome { IGNORED, COUNTED, DETECTED, ALREADY_DETECTED }

    private val failures = ArrayDeque<Long>()
    private var detected = false

    @Synchronized
    fun onCentralConnectFailure(
        status: Int?,
        attemptElapsedMs: Long?,
        heldClients: Int,
        guard: GattNativeClientWedgeGuard,
    ): Outcome {
        // A null or negative elapsed time never counts as immediate, so such a failure resets the
        // run like any other non-matching one.
        val immediate = attemptElapsedMs != null &&
                attemptElapsedMs >= 0 &&
                attemptElapsedMs <= guard.immediateMs
        return when {
            status != 128 ||
                    !immediate ||
                    heldClients != 0 -> {
                // Counted failures must be consecutive: one failure with a different status or a
                // slow one, or one while a client is held, starts the run over.
                failures.clear()
                Outcome.IGNORED
            }
            // This check comes after the reset branch, so a non-matching failure still clears the
            // run while the latch stays set. Failures that arrive after detection are not stored.
            detected -> Outcome.ALREADY_DETECTED
            else -> {
                val now = clock()
                failures.addLast(now)
                // Drops stamps older than windowMs relative to the newest one. The newest one
                // always stays, so first() cannot fail. Example: window 5000 with stamps 0, 3000
                // and 6000 drops 0 and keeps two.
                while (now - failures.first() > guard.windowMs) failures.removeFirst()
                if (failures.size >= guard.threshold) {
                    // This latch is cleared only by onCentralConnectSuccess.
                    detected = true
                    Outcome.DETECTED
                } else {
                    Outcome.COUNTED
                }
            }
        }
    }

    @Synchronized
    fun onCentralConnectSuccess(): Boolean {
        val hadDetection = detected
        failures.clear()
        detected = false
        return hadDetection
    }

    @Synchronized
    fun counted(): Int = failures.size
}
