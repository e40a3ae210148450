package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Requests a TX PHY right after an L2CAP CoC connect and records which PHY the link
 * actually ended up on.
 *
 * - onPhy() is fed from the BluetoothGattCallback (the PHY update callback, and the
 *   read-PHY callback triggered by run()'s read fallback).
 * - run() sends the request (through [gate] when one is given), waits for the update
 *   and, if none arrives, polls LE Read PHY as the [PhyWaitPlan] allows, then logs
 *   one line per link.
 */
class CocPhyAfterConnect(
    private val requestPhy: () -> Boolean,
    private val readPhy: () -> Boolean,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
    private val expectedTx: Int? = null,
    private val gate: LlProcedureGate? = null
) {
    private val updated = CountDownLatch(1)
    /**
     * Replaced before every read poll, so a reply to an earlier poll cannot satisfy the next wait.
     */
    @Volatile private var read = CountDownLatch(1)
    @Volatile private var effectiveTx: Int? = null
    @Volatile private var effectiveStatus: Int? = null
    @Volatile private var source: String = "none"

    fun onPhy(txPhy: Int, status: Int, fromRead: Boolean) {
        // A read result never overwrites evidence from an update that already arrived.
        if (!fromRead || updated.count > 0) {
            effectiveTx = txPhy
            effectiveStatus = status
            source = if (fromRead) "read" else "update"
        }
        (if (fromRead) read else updated).countDown()
    }

    /** Outcome of one run, logged per link. */
    data class Result(
        val requested: String,
        val effective: String,
        val source: String,
        val readFallback: Boolean,
        val waitedMs: Long,
        val polls: Int = if (readFallback) 1 else 0,
        val unconfirmed: Boolean = false
    ) {
        fun line(link: String, reason: String) =
            "BENCHMARK link_phy: link=$link | requested=$requested | effective=$effective | " +
                "reason=$reason | source=$source | readFallback=$readFallback | " +
                "waitedMs=$waitedMs" + (if (polls > 1) " | polls=$polls" else "") +
                (if (unconfirmed) " | unconfirmed=true" else "")
    }

    /**
     * Sends the request, waits, falls back to LE Read PHY if the update never came.
     * Blocks; call off-main. [updateWaitMs] null = the plan's first poll wait plus
     * the plan's further polls.
     */
    fun run(
        link: String,
        requestedLabel: String,
        reason: String,
        updateWaitMs: Long? = null,
        readWaitMs: Long = READ_FALLBACK_WAIT_MS,
        plan: PhyWaitPlan = PhyWaitPlan.current()
    ): Result {
        val started = nowMs()
        // Null for labels other than 2M, 1M or Coded. Then nothing counts as settled, no extra
        // polls run and unconfirmed stays false.
        val expected = expectedTx ?: phyValueForLabel(requestedLabel)
        val firstWait = updateWaitMs ?: plan.firstPollMs
        // An explicit caller bound means a single window; otherwise the plan sets the poll count.
        val extraPolls =
            if (updateWaitMs == null && expected != null) plan.pollOffsets().size - 1 else 0
        var readFallback = false
        var polls = 0
        // False when the request threw, returned false or the gate refused it. No waiting follows
        // and the result reads not_queued.
        val bidden = requestThroughGate(requestedLabel, expected)
        if (bidden) {
            if (!awaitUpdate(firstWait)) {
                readFallback = true
                // Each pass issues one LE Read PHY, and passes are pollIntervalMs apart. The loop
                // ends when the update arrives, a read shows the expected PHY with status 0, or
                // polls exceeds extraPolls. With three plan offsets, that is at most three reads.
                do {
                    polls++
                    read = CountDownLatch(1)
                    val works = try {
                        readPhy()
                    } catch (e: Throwable) {
                        false
                    }
                    // A read that threw or was refused gets no wait, but the pass still counts as
                    // a poll.
                    if (works) {
                        awaitRead(readWaitMs)
                    }
                    val settled = expected != null && effectiveStatus == 0 && effectiveTx == expected
                    if (updated.count == 0L || settled || polls > extraPolls) {
                        break
                    }
                } while (!awaitUpdate(plan.pollIntervalMs))
            }
        }
        // Recomputed because an update may have landed after the last read.
        val settled = expected != null && effectiveStatus == 0 && effectiveTx == expected
        val effective = when {
            !bidden -> "not_queued"
            effectiveStatus == null -> "unknown"
            effectiveStatus != 0 -> "failed(status $effectiveStatus)"
            else -> lePhyLabel(effectiveTx ?: 0)
        }
        // Includes any time spent queued behind the gate.
        val waited = nowMs() - started
        // The read fallback did not show the expected PHY and the update is still outstanding.
        val unconfirmed =
            bidden && readFallback && expected != null && !settled && updated.count > 0
        // A request that was never sent reports source none, even if a callback fired anyway.
        val result = Result(requestedLabel, effective, if (bidden) source else "none", readFallback, waited, polls, unconfirmed)
        log(result.line(link, reason))
        return result
    }

    /**
     * An interrupt is treated like a timeout and returns false.
     */
    private fun awaitUpdate(timeoutMs: Long): Boolean {
        if (updated.count == 0L) return true
        return try {
            updated.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            false
        }
    }

    private fun awaitRead(timeoutMs: Long): Boolean {
        if (read.count == 0L) return true
        return try {
            read.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            false
        }
    }

    private fun requestThroughGate(requestedLabel: String, expected: Int?): Boolean {
        val activeGate = gate ?: return try {
            requestPhy()
        } catch (e: Throwable) {
            false
        }
        // Counted down only after ok is set, so a queued caller that wakes reads the request's
        // real result.
        val started = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        return when (
            activeGate.submit(
                LlProcedure.PHY,
                "coc_after_connect_${requestedLabel.lowercase()}",
                expected
            ) {
                ok.set(
                    try {
                        requestPhy()
                    } catch (e: Throwable) {
                        false
                    }
                )
                started.countDown()
                ok.get()
            }
        ) {
            GateAdmission.IMMEDIATE_OK -> true
            GateAdmission.QUEUED -> {
                try {
                    // If the queued request has not run by then, ok is still false.
                    started.await(GATE_WAIT_MS, TimeUnit.MILLISECONDS)
                } catch (e: Throwable) {
                    // Timed out or interrupted: report whatever the request has set so far.
                }
                ok.get()
            }
            else -> false
        }
    }

    companion object {
        const val UPDATE_WAIT_MS = 1000L
        const val READ_FALLBACK_WAIT_MS = 500L
        const val GATE_WAIT_MS = 6_000L

        fun enabled(): Boolean = DebugTunables.cocPhyAfterConnect
    }

}

fun phyValueForLabel(label: String): Int? =
    when {
        // This is a prefix match, so "2M_long" maps to PHY_LE_2M.
        label.startsWith("2M") -> BluetoothDevice.PHY_LE_2M
        label.startsWith("1M") -> BluetoothDevice.PHY_LE_1M
        label.startsWith("Coded") -> BluetoothDevice.PHY_LE_CODED
        else -> null
    }
