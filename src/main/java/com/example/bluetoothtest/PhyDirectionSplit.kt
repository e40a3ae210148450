package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice

/**
 * Per-link direction-split state machine. A 2M link that stalls is first moved to a split that
 * drops one direction to 1M; if it still stalls the other direction is tried, and only then the
 * whole link moves to 1M. A split that keeps the link flowing for [PROOF_MS] is remembered for
 * the peer; one whose peer stays quiet cannot be proven and is not remembered.
 */
class PhyDirectionSplit {
    /** What the link does next. */
    enum class Kind { NONE, SPLIT, FULL, REMEMBER, UNPROVEN }

    /** One decision: [split] is the split to apply or remember, [step] how many steps were tried. */
    data class Action(
        val kind: Kind,
        val split: GattPhySplit? = null,
        val step: Int = 0,
        val reason: String = "",
    )

    private var current: GattPhySplit? = null
    private var step = 0
    private var splitSinceMs = -1L
    // Set once the current split was remembered, proven unprovable, or came from memory.
    private var settled = false

    /** The link starts with [split] already applied (remembered for this peer), or on full 2M. */
    @Synchronized
    fun startedSplit(split: GattPhySplit?) {
        current = split
        step = if (split != null) 1 else 0
        settled = split != null
        splitSinceMs = -1L
    }

    /**
     * A policy verdict: [stalled] moves the link one step down (first split, other split, full
     * 1M); a healthy verdict on an applied split proves it.
     */
    @Synchronized
    fun onVerdict(stalled: Boolean, reason: String): Action {
        val applied = current
        if (!stalled) {
            if (applied == null || settled) return Action(Kind.NONE, reason = reason)
            settled = true
            return Action(Kind.REMEMBER, applied, step, "$reason | proven=true")
        }
        return when {
            applied == null && step == 0 -> next(FIRST, 1, reason)
            applied != null && step < 2 -> next(other(applied), 2, reason)
            else -> {
                current = null
                step = 3
                settled = true
                Action(Kind.FULL, null, step, "$reason | after_split=true")
            }
        }
    }

    /**
     * A periodic check: [onFullTwoM] means the link is back on full 2M without a split, [writing]
     * that writes flow, [peerQuietMs] how long the peer has sent nothing (-1 unknown).
     */
    @Synchronized
    fun onTick(nowMs: Long, onFullTwoM: Boolean, writing: Boolean, peerQuietMs: Long): Action {
        val applied = current ?: return Action(Kind.NONE)
        if (onFullTwoM) {
            // The stack put the link back on full 2M: the split is gone.
            current = null
            step = 0
            splitSinceMs = -1L
            return Action(Kind.NONE)
        }
        if (settled) return Action(Kind.NONE)
        // The proof window runs from the first check after the split was queued.
        if (splitSinceMs < 0) splitSinceMs = nowMs
        if (nowMs - splitSinceMs < PROOF_MS) return Action(Kind.NONE)
        if (peerQuietMs > QUIET_MS) {
            settled = true
            return Action(Kind.UNPROVEN, applied, step, "split_held | peer_quiet_ms=$peerQuietMs")
        }
        if (!writing) return Action(Kind.NONE)
        settled = true
        return Action(Kind.REMEMBER, applied, step, "split_held | proven=true")
    }

    private fun next(split: GattPhySplit, nextStep: Int, reason: String): Action {
        current = split
        step = nextStep
        settled = false
        splitSinceMs = -1L
        return Action(Kind.SPLIT, split, step, reason)
    }

    companion object {
        /** Stalled writes point at our transmit side, so that direction drops to 1M first. */
        val FIRST = GattPhySplit.TX_1M_RX_2M
        const val PROOF_MS = 10_000L
        const val QUIET_MS = 4_000L

        private fun other(split: GattPhySplit): GattPhySplit =
            if (split == GattPhySplit.TX_1M_RX_2M) GattPhySplit.TX_2M_RX_1M else GattPhySplit.TX_1M_RX_2M
    }
}

/** Which direction a split drops to 1M, for the log. */
internal fun phySplitDirectionLabel(split: GattPhySplit): String =
    if (split.txMask == BluetoothDevice.PHY_LE_1M_MASK) "tx_1m" else "rx_1m"

/**
 * Whether the direction split runs for [link]: only on GATT links, only when switched on, and not
 * while a static split or an experimental PHY overrides the PHY.
 */
internal fun phyDirectionSplitFor(
    enabled: Boolean,
    link: String,
    staticSplit: GattPhySplit?,
    experimentalPhy: ExperimentalBlePhy?,
): Boolean = enabled && link == "gatt" && staticSplit == null && experimentalPhy == null
