package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper

/**
 * Child-side parent re-anchor: briefly asks for BALANCED connection priority, then
 * restores the previous priority after [RESTORE_DELAY_MS].
 */
object RelayReanchor {

    const val MAX_ATTEMPTS = 3

    const val RESTORE_DELAY_MS = 1000L

    /** Slack after the restore during which the re-anchor is still reported in progress. */
    const val SETTLE_AFTER_RESTORE_MS = 4000L

    @Volatile private var inProgressUntilMs: Long = 0

    val inProgress: Boolean
        get() = System.nanoTime() / 1_000_000 < inProgressUntilMs

    /**
     * Run a re-anchor cycle on [gatt]: BALANCED immediately, [restore] after
     * [RESTORE_DELAY_MS]. Returns whether the first request was sent or queued by the gate.
     * Null [gate] = ungated direct send.
     */
    fun request(
        gatt: BluetoothGatt,
        restore: BleConnectionPriority,
        gate: LlProcedureGate? = null,
    ): Boolean {
        // The clock is derived from nanoTime, so it is monotonic. inProgress stays true for 5 s
        // after each request.
        inProgressUntilMs = System.nanoTime() / 1_000_000 +
            RESTORE_DELAY_MS + SETTLE_AFTER_RESTORE_MS
        val accepted = send(gatt, BleConnectionPriority.BALANCED, "reanchor_balanced", gate)
        // The restore is posted on the main looper even when BALANCED was refused, so the previous
        // priority is always re-requested.
        Handler(Looper.getMainLooper()).postDelayed(
            { send(gatt, restore, "reanchor_restore", gate) }, RESTORE_DELAY_MS
        )
        return accepted
    }

    private fun send(gatt: BluetoothGatt, priority: BleConnectionPriority, label: String, gate: LlProcedureGate?): Boolean {
        // A throwing request counts as not sent instead of propagating to the caller.
        val block = { runCatching { gatt.requestConnectionPriority(priority.requestValue) }.getOrDefault(false) }
        if (gate == null) return block()  // null = direct send; nothing to arbitrate against.
        return when (gate.submit(LlProcedure.CONNECTION_PARAMS, label) { block() }) {
            // Sent now or held for later: both count as accepted.
            GateAdmission.IMMEDIATE_OK, GateAdmission.QUEUED -> true
            else -> false
        }
    }
}
