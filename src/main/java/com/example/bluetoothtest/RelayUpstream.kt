package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether this device is currently carrying an active relayed call for others. The first
 * [enter] notifies [DualRoleProbes.onParentUp], the last [exit] notifies
 * [DualRoleProbes.onParentLost]; failures of those notifications are ignored.
 */
object RelayUpstream {
    /**
     * Shared process-wide count of relayed calls currently being carried.
     */
    private val relays = AtomicInteger(0)

    val active: Boolean get() = relays.get() > 0

    fun enter() {
        // Only the 0→1 transition notifies; nested enters just count.
        if (relays.incrementAndGet() == 1) {
            runCatching { DualRoleProbes.onParentUp() }
        }
    }

    fun exit() {
        // Clamp at zero: a double exit must not leave the shared counter negative.
        if (relays.updateAndGet { (it - 1).coerceAtLeast(0) } == 0) {
            // Any exit that lands at zero notifies, including one clamped from zero, so this can
            // fire more than once per call.
            runCatching { DualRoleProbes.onParentLost() }
        }
    }
}
