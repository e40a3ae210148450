package com.example.bluetoothtest

/**
 * Native central-client wedge handling. While the active device policy carries a
 * [GattNativeClientWedgeGuard], central connect failures are folded into [detector];
 * on detection the pool-exhaustion card is notified and the Bluetooth off/on
 * restart guidance is logged.
 *
 * [note] is the injectable core; [onCentralConnectFailure] and
 * [onCentralConnectSuccess] are the entries the dispatch sites call. Those entries
 * never throw toward Bluetooth.
 */
object GattNativeClientWedge {
    /**
     * Volatile so that a detector swapped in by resetForTest is seen by every Bluetooth callback
     * thread.
     */
    @Volatile var detector = NativeClientWedgeDetector()

    /** Source of the resolved device policy the guard is read from. */
    @Volatile var policySource: () -> ResolvedDevicePolicy = { DeviceFamilyPolicy.current() }

    /** Live-count source, injectable so tests do not need the shared facade. */
    @Volatile var heldClients: () -> Int = { GattResourceRegistry.shared.snapshot().clients }

    /**
     * The wedge guard of the active device-wide policy entries, or null when the
     * switch is off, no such guard is active, or the policy lookup fails.
     */
    fun guard(): GattNativeClientWedgeGuard? {
        // The switch is checked first, so a disabled guard never resolves the device policy.
        if (!GattSwitches.nativeClientWedgeGuard) return null
        return runCatching {
            // Only device-wide entries (component == null) count, and the first matching guard
            // wins. A lookup failure becomes null, which means no guard.
            policySource().active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<GattNativeClientWedgeGuard>()
                .firstOrNull()
        }.getOrNull()
    }

    /**
     * Per-central-dial fold, called on a central `connectGatt` dispatch failure.
     * Does nothing when no guard is active. Never throws toward Bluetooth.
     */
    fun onCentralConnectFailure(message: String?, attemptElapsedMs: Long?, owner: String) {
        // guard() already swallows policy lookup failures, so only the fold below needs its own
        // wrapper.
        val guard = guard() ?: return
        // This swallows failures from status parsing, the detector, the card or logging, so the
        // dispatch site never sees an exception.
        runCatching {
            note(
                status = leSetupStatus(message),
                attemptElapsedMs = attemptElapsedMs,
                owner = owner,
                guard = guard,
                heldClients = heldClients(),
            )
        }
    }

    /**
     * Counts the failure; on [NativeClientWedgeDetector.Outcome.DETECTED] notes the
     * wedge on [card] and logs the detection marker and the restart guidance.
     */
    fun note(
        status: Int?,
        attemptElapsedMs: Long?,
        owner: String,
        guard: GattNativeClientWedgeGuard,
        heldClients: Int,
        card: PoolExhaustionPolicy = GattPoolBackoff.policy,
        log: (String) -> Unit = { GattResourceRegistry.logQuietly(it) },
    ): NativeClientWedgeDetector.Outcome {
        val outcome = detector.onCentralConnectFailure(status, attemptElapsedMs, heldClients, guard)
        if (outcome == NativeClientWedgeDetector.Outcome.DETECTED) {
            card.onNativeClientWedge()
            log(
                "BENCHMARK gatt_native_client_wedge: event=detected | owner=$owner" +
                    " | failures=${detector.counted()} | status=$status | elapsedMs=$attemptElapsedMs" +
                    " | heldClients=$heldClients | windowMs=${guard.windowMs}" +
                    " | action=restart_guidance",
            )
            log(
                "BENCHMARK gatt_restart_guidance: Bluetooth may be stuck: connections to nearby" +
                    " phones keep failing. Turn Bluetooth off and on, or restart the phone.",
            )
        }
        return outcome
    }

    /**
     * A central connect succeeded: clears the failure streak and, when a detection
     * was cleared, notes the success on [card] and logs the clearing. Never throws
     * toward Bluetooth.
     */
    fun onCentralConnectSuccess(
        card: PoolExhaustionPolicy = GattPoolBackoff.policy,
        log: (String) -> Unit = { GattResourceRegistry.logQuietly(it) },
    ) {
        runCatching {
            // The card is told only when an active detection is cleared. Resetting a streak that
            // was below the threshold stays silent.
            if (detector.onCentralConnectSuccess()) {
                card.onConnectSuccess()
                log("BENCHMARK gatt_native_client_wedge: event=cleared")
            }
        }
    }

    /** Test-only: restore a fresh detector and the default policy and held-client sources. */
    fun resetForTest() {
        // These must match the field initializers, or tests would run against other defaults.
        detector = NativeClientWedgeDetector()
        policySource = { DeviceFamilyPolicy.current() }
        heldClients = { GattResourceRegistry.shared.snapshot().clients }
    }
}
