package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt

/**
 * Moves one link to a PHY and confirms it: issues [request] (through [gate] when there is one),
 * then, since some stacks never deliver the PHY update, re-reads the PHY with [read] at the
 * offsets of [waitPlan] until a callback reports [expectedPhy]. Logs one `phy_move` line with the
 * outcome.
 */
class PhyMoveRequester(
    private val link: String,
    private val request: () -> Unit,
    private val read: () -> Boolean,
    private val expectedPhy: Int,
    private val gate: LlProcedureGate?,
    private val waitPlan: PhyWaitPlan?,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val clock: () -> Long,
    private val log: (String) -> Unit,
) {
    @Volatile private var requestedAtMs = -1L
    @Volatile private var confirmed = false
    @Volatile private var reported = false

    /** Requests the move; true when the request was issued or queued. */
    fun move(): Boolean {
        val start: () -> Boolean = { runCatching(request).isSuccess }
        val accepted = gate?.submit(LlProcedure.PHY, "adaptive_phy_$link", expectedTx = expectedPhy, start = start)
            ?.accepted
            ?: start()
        if (!accepted) {
            log("BENCHMARK phy_move: link=$link | expected=${lePhyLabel(expectedPhy)} | queued=false")
            return false
        }
        requestedAtMs = clock()
        confirmed = false
        reported = false
        val plan = waitPlan ?: return true
        val offsets = plan.pollOffsets()
        offsets.forEach { offset ->
            schedule(offset) {
                if (!confirmed) runCatching(read)
                // The last poll closes the wait; a confirmation after it is still logged.
                if (offset == offsets.last()) schedule(plan.pollIntervalMs) { report("deadline") }
            }
        }
        return true
    }

    /** A PHY update callback for this link. */
    fun onUpdate(tx: Int, status: Int) = onPhy(tx, status, "update")

    /** A PHY read callback for this link. */
    fun onRead(tx: Int, status: Int) = onPhy(tx, status, "read")

    private fun onPhy(tx: Int, status: Int, source: String) {
        if (requestedAtMs < 0 || confirmed) return
        if (status != BluetoothGatt.GATT_SUCCESS || tx != expectedPhy) return
        confirmed = true
        report(source)
    }

    @Synchronized
    private fun report(source: String) {
        if (reported) return
        reported = true
        log(
            "BENCHMARK phy_move: link=$link | expected=${lePhyLabel(expectedPhy)} | confirmed=$confirmed | " +
                "source=$source | waitedMs=${clock() - requestedAtMs}",
        )
    }
}
