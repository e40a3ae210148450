package com.example.bluetoothtest

/**
 * The one place that decides whether Wi-Fi Aware attaches/sessions for discovery may start.
 * Pure Kotlin (the host feeds a snapshot), so the gate policy is JVM-testable.
 *
 * Policy:
 *  - SDK 33+: allowed in background only while the connected-device service is held.
 *  - SDK 30: allowed in background only while the connected-device service is held and a
 *    location service is both available and held.
 *  - Otherwise: discovery is activity-foreground-only.
 */
object WifiDiscoveryGate {

    /**
     * Stateless decision: exactly the gate policy above. Wider reach and aware eligibility are
     * checked first; a desired direction is then allowed while the activity is started or a
     * background path is open.
     */
    fun decide(i: Inputs): Decision {
        // Wider reach is checked first, so when both it and eligibility fail the block reported is
        // SWITCH_OFF.
        if (!i.widerReach) return Decision(false, false, Block.SWITCH_OFF)
        if (!i.awareAllowed) return Decision(false, false, Block.NOT_ELIGIBLE)
        val backgroundOk = when {
            i.sdkInt >= 33 -> i.connectedDeviceServiceHeld
            // SDK 31 and 32 fall through to the else branch, so there discovery is
            // foreground-only.
            i.sdkInt == 30 -> i.connectedDeviceServiceHeld && i.locationServiceAvailable &&
                i.locationServiceHeld
            else -> false
        }
        if (!i.activityStarted && !backgroundOk) {
            return Decision(false, false, Block.FOREGROUND_ONLY)
        }
        // Wanting neither direction yields publish=false, subscribe=false and no block, which
        // equals Decision.NONE.
        return Decision(i.wantPublish, i.wantSubscribe, null)
    }

    data class Inputs(
        val widerReach: Boolean,
        val awareAllowed: Boolean,
        val sdkInt: Int,
        val activityStarted: Boolean,
        val connectedDeviceServiceHeld: Boolean,
        val locationServiceHeld: Boolean,
        val locationServiceAvailable: Boolean,
        val wantPublish: Boolean,
        val wantSubscribe: Boolean,
    )

    data class Decision(val publish: Boolean, val subscribe: Boolean, val block: Block?) {
        companion object { val NONE = Decision(false, false, null) }
    }

    enum class Block { SWITCH_OFF, NOT_ELIGIBLE, FOREGROUND_ONLY }
}
