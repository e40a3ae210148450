/*
 * Tests PhyMoveRequester with a fake clock and timer list, so the wait for a PHY change runs in a
 * plain loop. The requester targets PHY_LE_1M and counts each read it asks for. Its plan polls
 * first at 200 ms, then every 400 ms, up to 1000 ms.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A PHY move is confirmed by a read-back when the stack sends no update, and logged once. */
class PhyMoveRequesterTest {
    private var nowMs = 0L
    /**
     * Each entry is a pending timer's due time and its task, and runUntil drains them.
     */
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()
    private val logs = mutableListOf<String>()
    private var reads = 0

    private fun requester(request: () -> Unit = {}) = PhyMoveRequester(
        "test", request, { reads++; true }, BluetoothDevice.PHY_LE_1M, null,
        PhyWaitPlan(firstPollMs = 200, pollIntervalMs = 400, deadlineMs = 1000),
        { delay, task -> timers += (nowMs + delay) to task }, { nowMs }, { logs += it },
    )

    /** Runs the timers due by [untilMs] in time order, as a handler would. */
    private fun runUntil(untilMs: Long) {
        while (true) {
            // The earliest due timer runs first, so a timer added by a task and due before untilMs
            // also runs in this call.
            val next = timers.filter { it.first <= untilMs }.minByOrNull { it.first } ?: break
            timers.remove(next)
            nowMs = next.first
            next.second()
        }
        // The clock ends at untilMs even when no timer was due then.
        nowMs = untilMs
    }

    @Test
    fun aReadBackConfirmsTheMoveAndAWrongPhyDoesNot() {
        val mover = requester()
        assertTrue(mover.move())
        runUntil(250)
        // The read answers with the old PHY: not yet moved.
        mover.onRead(BluetoothDevice.PHY_LE_2M, BluetoothGatt.GATT_SUCCESS)
        runUntil(650)
        mover.onRead(BluetoothDevice.PHY_LE_1M, BluetoothGatt.GATT_SUCCESS)
        runUntil(5_000)
        // The reads came from the polls at 200 and 600 ms. The match at clock 650 gives
        // waitedMs=650, and no further read follows it.
        assertEquals(2, reads)
        assertEquals(1, logs.size)
        assertTrue(logs[0], "confirmed=true" in logs[0] && "source=read" in logs[0] && "waitedMs=650" in logs[0])

        val silent = requester()
        logs.clear()
        assertTrue(silent.move())
        runUntil(10_000)
        assertEquals(listOf(true), logs.map { "confirmed=false | source=deadline" in it })
    }

    @Test
    fun aRefusedRequestIsNotWaitedFor() {
        val mover = requester { error("stack refused") }
        assertFalse(mover.move())
        assertTrue(timers.isEmpty())
        assertTrue(logs.single(), "queued=false" in logs.single())
    }
}
