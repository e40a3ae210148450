/*
 * Classifies why a GATT link dropped, estimates when it went silent, and decides whether to record
 * the drop as an early loss. Callers feed the result of cause() into silentSinceMs(), then pass
 * both into verdict(); none of these functions has side effects.
 */
package com.example.bluetoothtest

import java.io.IOException

/**
 * Pure policy for an involuntary GATT link loss: classifies its cause and decides
 * whether it is recorded as an early loss. GATT status 8 is Android's
 * supervision-timeout status.
 */
object StreamPhyLoss {
    const val GATT_CONN_TIMEOUT = 8
    const val HEARTBEAT_TIMED_OUT = "Immediate child heartbeat timed out"
    const val SETUP_STALL_MS = 5_000L

    enum class Cause { SUPERVISION_TIMEOUT, HEARTBEAT_TIMEOUT, SETUP_TIMEOUT, OTHER }

    data class Verdict(val record: Boolean, val reason: String)

    fun cause(
        disconnectStatus: Int,
        failure: Throwable?,
        connected: Boolean = true,
        sinceOpenMs: Long = 0L,
    ): Cause = when {
        /**
         * Checks run in order, so a status of GATT_CONN_TIMEOUT wins even when the failure is also
         * a heartbeat timeout. A heartbeat IOException only counts when its message is exactly
         * equal.
         */
        disconnectStatus == GATT_CONN_TIMEOUT -> Cause.SUPERVISION_TIMEOUT
        failure is IOException && failure.message == HEARTBEAT_TIMED_OUT -> Cause.HEARTBEAT_TIMEOUT
        /**
         * A link that never connected counts as a setup timeout only once at least SETUP_STALL_MS
         * has passed since open; at 4_999 ms it stays OTHER.
         */
        !connected && sinceOpenMs >= SETUP_STALL_MS -> Cause.SETUP_TIMEOUT
        else -> Cause.OTHER
    }

    fun silentSinceMs(
        cause: Cause,
        lostAtMs: Long,
        supervisionMs: Long,
        lastHeartbeatAtMs: Long,
    ): Long = when (cause) {
        // Backs off by the supervision window: a loss at 10_000 with a 4_000 window gives 6_000.
        // The result is clamped at zero.
        Cause.SUPERVISION_TIMEOUT ->
            if (supervisionMs > 0L) {
                (lostAtMs - supervisionMs).coerceAtLeast(0L)
            } else {
                lostAtMs
            }

        // A heartbeat time of zero, or one later than the loss, is ignored and the loss time is
        // used instead.
        Cause.HEARTBEAT_TIMEOUT ->
            lastHeartbeatAtMs.takeIf { it in 1L..lostAtMs } ?: lostAtMs

        Cause.SETUP_TIMEOUT, Cause.OTHER -> lostAtMs
    }

    fun verdict(
        enabled: Boolean,
        endedLocally: Boolean,
        gatt: Boolean,
        cause: Cause,
        authenticatedAtMs: Long,
        silentSinceMs: Long,
        wasTwoM: Boolean,
        sendLinks: Int,
        peerRelays: Boolean,
        peerKnown: Boolean = true,
    ): Verdict = when {
        // The first failing check names the reason, so their order matters. Only an authenticated
        // GATT link loss on a known peer, with wasTwoM set, fewer than two send links and no
        // relaying, reaches the early-loss test. That test receives the silent time raised to at
        // least authenticatedAtMs.
        !enabled -> Verdict(false, "disabled")
        endedLocally -> Verdict(false, "ended_locally")
        !gatt -> Verdict(false, "not_gatt")
        cause == Cause.OTHER -> Verdict(false, "not_link_loss")
        authenticatedAtMs <= 0L -> Verdict(false, "not_started")
        !peerKnown -> Verdict(false, "unknown_peer")
        !wasTwoM -> Verdict(false, "not_two_m")
        sendLinks >= 2 -> Verdict(false, "fan_out")
        peerRelays -> Verdict(false, "hop_relays")
        !AdaptivePhyMemory.isEarlyLoss(
            authenticatedAtMs,
            maxOf(silentSinceMs, authenticatedAtMs),
            wasTwoM,
            sendLinks,
        ) -> Verdict(false, "not_early")
        else -> Verdict(true, "early_loss")
    }
}
