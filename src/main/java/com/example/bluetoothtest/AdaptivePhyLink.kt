/*
 * Turns per-write throughput samples into PHY decisions for one GATT link. onWrite is the single
 * entry point. It reads the latest connection interval, asks the policy for a verdict, and then
 * does one of four things: requests a relay re-anchor, steps the direction-split state machine,
 * queues a split, or moves the link to 1M through a PhyMoveRequester. The PHY callbacks feed both
 * requesters and record the confirmed tx PHY, which the next sample uses to judge whether the link
 * still counts as 2M. Once the moved flag is set, it ends all further adaptation on this link.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.os.SystemClock
import java.util.Locale

/**
 * Per-link adaptive PHY shaping. Feeds write throughput to [AdaptivePhyPolicy]
 * and, when the link stalls on 2M, moves it to 1M (or to a direction split);
 * otherwise it stays. Gated behind [DebugTunables.adaptivePhy].
 *
 * The decision state lives in [AdaptivePhyPolicy]; this class is the GATT wiring.
 */
class AdaptivePhyLink(
    private val link: String,
    private val address: String?,
    private val gatt: BluetoothGatt,
    /** Injected for tests; default is the platform's elapsed-realtime clock. */
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    /** Connection priority handed to a relay re-anchor. */
    private val restorePriority: BleConnectionPriority = BleConnectionPriority.HIGH,
    private val peerHeard: () -> Boolean = { false },
    private val onMovedTo1M: () -> Unit = {},
    /** Shared LL-procedure gate; null keeps the ungated behavior. */
    private val gate: LlProcedureGate? = null,
    /** PHY-write backstop plan. */
    private val waitPlan: PhyWaitPlan? = defaultBackstopPlan(),
    /** How long the peer has been sending nothing; `-1L` = unknown. */
    private val peerQuietMs: () -> Long = { -1L },
    /** Direction split already applied when the link starts, if any. */
    private val startSplit: com.example.bluetoothtest.GattPhySplit? = null,
) {
    // Set when a full 1M move or a relay-guard stop is decided; onWrite returns early while it is
    // true, and nothing in this class clears it.
    @Volatile private var moved = false
    // Last tx PHY from a successful PHY callback; 0 means no successful readback yet, which
    // confirmedTxPhy maps to null.
    @Volatile private var txPhy = 0
    // Count of relay re-anchor requests; onWrite allows at most three per link.
    private var reanchors = 0
    // Replaced with a fresh instance after every split or re-anchor, so throughput measured before
    // the change does not feed the next verdict.
    private var policy = AdaptivePhyPolicy()
    // Seeded from startSplit so that labels and the 2M check treat a pre-applied split as already
    // in place.
    @Volatile private var splitApplied: com.example.bluetoothtest.GattPhySplit? = startSplit

    /** Direction-split state machine (one per link, like [policy]). */
    private val direction = com.example.bluetoothtest.PhyDirectionSplit()
    // Requester for the most recent queued split; each new split replaces it, and it receives PHY
    // callbacks alongside the 1M mover.
    @Volatile private var splitMover: com.example.bluetoothtest.PhyMoveRequester? = null

    init {
        // Tells the direction state machine about a split applied before the link started, so that
        // its ticks start from that state.
        direction.startedSplit(startSplit)
    }

    /** Only actual PHY changes bump the link-change epoch, not identical re-reads. */
    private val phyChanges = com.example.bluetoothtest.PhyChangeTracker()

    // Read on every sample, so a change to these tunables takes effect on the next write.
    private fun directionSplitOn(): Boolean = phyDirectionSplitFor(
        DebugTunables.phyDirectionSplit,
        link,
        DebugTunables.experimentalPhySplit,
        DebugTunables.experimentalBlePhy,
    )

    // Returns false without changing any state when the requester refuses the move, so callers can
    // fall back to a full 1M move. On success it does four things: stores the requester and split,
    // logs the old label ("2M" when no split was applied), resets the policy and notifies
    // onMovedTo1M. Unlike a 1M move it leaves moved false, so sampling continues after a split.
    private fun queueSplit(
        split: com.example.bluetoothtest.GattPhySplit,
        reason: String,
        intervalMs: Double,
        oneEvent: Int,
    ): Boolean {
        val oldLabel = splitApplied?.let { adaptiveSplitLabel(it) } ?: "2M"
        // The requester expects the PHY that LePhy maps from the split's tx mask, or the 2M mask
        // when there is no mapping; its delayed actions are posted on the main looper.
        val m = com.example.bluetoothtest.PhyMoveRequester(
            link, { gatt.setPreferredPhy(split.txMask, split.rxMask, BluetoothDevice.PHY_OPTION_NO_PREFERRED); gatt.readPhy() },
            { gatt.readPhy(); true }, LePhy.valueForMask(split.txMask) ?: BluetoothDevice.PHY_LE_2M_MASK, gate, waitPlan,
            { ms, a -> android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ a() }, ms) }, clock,
            { android.util.Log.i("BluetoothVideo", it) },
        )
        if (!m.move()) return false
        splitMover = m; splitApplied = split
        log("from=$oldLabel to=${adaptiveSplitLabel(split)}", reason, intervalMs, oneEvent)
        policy = AdaptivePhyPolicy()
        runCatching { onMovedTo1M() }
        return true
    }

    // Returns true when the action was handled, so onWrite skips the policy verdict. Only NONE, or
    // a SPLIT or REMEMBER action without a split, returns false. A refused SPLIT falls back to a
    // full 1M move, REMEMBER only stores the split for this address, and UNPROVEN only logs, with
    // the same label on both sides.
    private fun applyDirection(action: com.example.bluetoothtest.PhyDirectionSplit.Action, intervalMs: Double, oneEvent: Int): Boolean {
        when (action.kind) {
            com.example.bluetoothtest.PhyDirectionSplit.Kind.NONE -> return false
            com.example.bluetoothtest.PhyDirectionSplit.Kind.SPLIT -> {
                val split = action.split ?: return false
                val queued = queueSplit(
                    split, "${action.reason} | direction=${phySplitDirectionLabel(split)} | step=${action.step} | queued=true | memory=pending",
                    intervalMs, oneEvent,
                )
                if (!queued) directionFullMove(action.reason, intervalMs, oneEvent)
            }
            com.example.bluetoothtest.PhyDirectionSplit.Kind.FULL -> directionFullMove(action.reason, intervalMs, oneEvent)
            com.example.bluetoothtest.PhyDirectionSplit.Kind.REMEMBER -> {
                val split = action.split ?: return false
                com.example.bluetoothtest.AdaptivePhyMemory.recordSplitForAddress(address, split, action.reason)
            }
            com.example.bluetoothtest.PhyDirectionSplit.Kind.UNPROVEN -> {
                val label = action.split?.let { adaptiveSplitLabel(it) } ?: "2M"
                log("from=$label to=$label", "${action.reason} | proven=false | memory=none", intervalMs, oneEvent)
            }
        }
        return true
    }

    // Sets moved before requesting, so later samples stop even if the request is refused. It marks
    // the peer bad in memory either way and notifies onMovedTo1M only when the request was queued.
    private fun directionFullMove(reason: String, intervalMs: Double, oneEvent: Int) {
        moved = true
        val queued = moveTo1M()
        val oldLabel = splitApplied?.let { adaptiveSplitLabel(it) } ?: "2M"
        // after_split=true marks a 1M move made while a split was still applied.
        log("from=$oldLabel to=1M", "$reason | queued=$queued${if (splitApplied != null) " | after_split=true" else ""}", intervalMs, oneEvent)
        com.example.bluetoothtest.AdaptivePhyMemory.recordBadForAddress(address, reason)
        if (queued) runCatching { onMovedTo1M() }
    }

    /** PHY callbacks: fed to the movers and the change tracker. */
    fun onPhyUpdate(tx: Int, status: Int) { mover.onUpdate(tx, status); splitMover?.onUpdate(tx, status); trackPhy(tx, status) }
    fun onPhyRead(tx: Int, status: Int) { mover.onRead(tx, status); splitMover?.onRead(tx, status); trackPhy(tx, status) }
    // Routed to the same read handlers as onPhyRead.
    fun onPhy(tx: Int, status: Int) { mover.onRead(tx, status); splitMover?.onRead(tx, status); trackPhy(tx, status) }

    /** The PHY the link confirmed by reading back (null before the first read). */
    val confirmedTxPhy: Int? get() = if (txPhy != 0) txPhy else null

    /** Tracks every successful readback; actual changes bump the link-change epoch. */
    private fun trackPhy(tx: Int, status: Int) {
        // Failed callbacks leave txPhy and the change tracker untouched.
        if (status != BluetoothGatt.GATT_SUCCESS) return
        txPhy = tx
        // A true result from the tracker bumps the global link-change epoch and logs the new tx
        // PHY with that epoch.
        if (phyChanges.onPhy(tx)) {
            com.example.bluetoothtest.LinkChangeEvents.phyChanged()
            android.util.Log.i(
                "BluetoothVideo",
                "BENCHMARK link_change: kind=phy | link=$link | " +
                    "peer=...${address?.takeLast(5) ?: "unknown"} | txPhy=$tx | " +
                    "epoch=${com.example.bluetoothtest.LinkChangeEvents.epoch}",
            )
        }
    }

    // Asks for 1M in both directions with no coding preference, then reads the PHY back; callbacks
    // are checked against PHY_LE_1M.
    private val mover = com.example.bluetoothtest.PhyMoveRequester(
        link, { gatt.setPreferredPhy(
            BluetoothDevice.PHY_LE_1M_MASK,
            BluetoothDevice.PHY_LE_1M_MASK,
            BluetoothDevice.PHY_OPTION_NO_PREFERRED,
        ); gatt.readPhy() },
        { gatt.readPhy(); true },
        BluetoothDevice.PHY_LE_1M, gate, waitPlan,
        { ms, a -> android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ a() }, ms) },
        clock, { android.util.Log.i("BluetoothVideo", it) },
    )

    /** Feeds one write-throughput sample to the policy and acts on its verdict. */
    fun onWrite(writeBytes: Int, blockedMs: Long) {
        // Relay probes see every sample, even when adaptation is off or the link has already
        // moved.
        if (RelayUpstream.active) {
            com.example.bluetoothtest.DualRoleProbes.onChildData(address, writeBytes, peerHeard())
        }
        val reanchorOn = DebugTunables.relayReanchor && RelayUpstream.active
        // Sampling stops after a final move, or when neither adaptive PHY nor relay re-anchor is
        // enabled.
        if (moved || (!DebugTunables.adaptivePhy && !reanchorOn)) return
        // Uses the interval from the last logged connection parameters for this peer; a missing or
        // non-positive value falls back to 15 ms, which sets the one-event kbps budget.
        val peerIntervalMs = LeConnectionParameterLog.latest(address)?.intervalMs?.takeIf { it > 0.0 } ?: 15.0
        val oneEvent = AdaptivePhyPolicy.oneEventKbps(peerIntervalMs)
        // The link counts as 2M according to both the confirmed txPhy and any applied split, so a
        // split link is judged differently from plain 2M.
        val verdict = policy.onWrite(clock(), writeBytes, blockedMs,
            adaptiveLinkOnTwoM(txPhy, splitApplied), oneEvent,
            adaptivePhySharedAirtime(link))
        // On a starved relay child, any non-NONE verdict triggers a re-anchor instead of a PHY
        // change. After three attempts, the fourth such verdict falls through to the PHY logic
        // below.
        if (verdict != AdaptivePhyPolicy.Verdict.NONE && reanchorOn &&
            relayChildStarved(policy.lastKbps, oneEvent) && reanchors < 3) {
            reanchors++
            policy = AdaptivePhyPolicy()            // fresh steady-state window
            val queued = RelayReanchor.request(gatt, restorePriority, gate)
            log("phy=unchanged", "relay_reanchor | attempt=$reanchors | queued=$queued",
                peerIntervalMs, oneEvent)
            return
        }
        // Re-anchoring may run without adaptivePhy, but everything below needs it.
        if (!DebugTunables.adaptivePhy) return
        // Skipped for relay links under the PHY guard. The tick sees the link as eligible only
        // when it is confirmed on 2M with no split, and a handled action ends this sample.
        if (directionSplitOn() && !(RelayUpstream.active && DebugTunables.relayPhyGuard)) {
            val action = direction.onTick(
                clock(), txPhy == BluetoothDevice.PHY_LE_2M_MASK && splitApplied == null,
                blockedMs < 500, peerQuietMs(),
            )
            if (applyDirection(action, peerIntervalMs, oneEvent)) return
        }
        when (verdict) {
            AdaptivePhyPolicy.Verdict.NONE -> Unit
            AdaptivePhyPolicy.Verdict.KEEP -> {
                log("from=2M to=2M", "kept", peerIntervalMs, oneEvent)
                // A kept verdict is also reported to the direction machine as not stalled, and its
                // resulting action is applied.
                if (directionSplitOn()) applyDirection(direction.onVerdict(false, "kept"), peerIntervalMs, oneEvent)
            }
            AdaptivePhyPolicy.Verdict.STALLED ->
                // A stalled 2M link only moves when stalledTwoMShouldMove allows it;
                // otherwise it is kept.
                if (stalledTwoMShouldMove(
                        DebugTunables.stalledTwoMMove,
                        RelayUpstream.active && DebugTunables.relayPhyGuard,
                        peerHeard(),
                    )) {
                    // With direction split on, the machine chooses between split, full move and
                    // memory. Otherwise a split is tried first, and the full 1M move follows only
                    // when no split applies or the split is refused.
                    if (directionSplitOn()) {
                        applyDirection(direction.onVerdict(true, "stalled_one_way"), peerIntervalMs, oneEvent)
                    } else {
                        if (trySplit("stalled_one_way", peerIntervalMs, oneEvent)) return
                        // Set before the request, so a refused request still ends adaptation for
                        // this link.
                        moved = true
                        val queued = moveTo1M()
                        log("from=2M to=1M", "stalled_one_way | queued=$queued${if (splitApplied != null) " | after_split=true" else ""}", peerIntervalMs, oneEvent)
                        // Remember this peer as bad on 2M (see AdaptivePhyMemory).
                        com.example.bluetoothtest.AdaptivePhyMemory.recordBadForAddress(address, "stalled_one_way")
                        if (queued) runCatching { onMovedTo1M() }
                    }
                } else {
                    log("from=2M to=2M", "kept", peerIntervalMs, oneEvent)
                }
            AdaptivePhyPolicy.Verdict.MOVE_TO_1M -> {
                // Relay links under the PHY guard stop adapting; they move to 1M
                // only in the one-PDU band when that move is enabled.
                if (RelayUpstream.active && DebugTunables.relayPhyGuard) {
                    moved = true   // stop integrating for this link
                    // The relay move needs both the tunable and the last kbps falling in the
                    // one-PDU band for this interval; neither branch records memory or notifies
                    // onMovedTo1M.
                    val candidate = DebugTunables.relayOnePduMove && relayOnePduBand(policy.lastKbps, oneEvent)
                    if (candidate) {
                        val queued = moveTo1M()
                        log("from=2M to=1M", "relay_one_pdu | queued=$queued | memory=none", peerIntervalMs, oneEvent)
                    } else {
                        log("from=2M to=2M", "relay_scheduling | action=none", peerIntervalMs, oneEvent)
                    }
                    return
                }
                // Same order as the stalled path: the direction machine if enabled, otherwise a
                // split, otherwise a full 1M move recorded as bad.
                if (directionSplitOn()) applyDirection(direction.onVerdict(true, "one_pdu_per_event"), peerIntervalMs, oneEvent) else {
                if (trySplit("one_pdu_per_event", peerIntervalMs, oneEvent)) return
                moved = true
                val queued = moveTo1M()
                log("from=2M to=1M", "one_pdu_per_event | queued=$queued${if (splitApplied != null) " | after_split=true" else ""}", peerIntervalMs, oneEvent)
                com.example.bluetoothtest.AdaptivePhyMemory.recordBadForAddress(address, "one_pdu_per_event")
                if (queued) runCatching { onMovedTo1M() }
                }
            }
        }
    }

    // Returns false when adaptiveSplitFor yields nothing for these tunables, or when the split
    // request is refused, so the caller moves to 1M instead. The last argument tells it whether a
    // split is already applied.
    private fun trySplit(
        verdict: String,
        peerIntervalMs: Double,
        oneEvent: Int,
    ): Boolean {
        val split = adaptiveSplitFor(
            DebugTunables.adaptivePhySplit,
            link,
            DebugTunables.experimentalPhySplit,
            DebugTunables.experimentalBlePhy,
            splitApplied != null,
        ) ?: return false
        val queued = queueSplit(
            split,
            "$verdict | queued=true | memory=none",
            peerIntervalMs,
            oneEvent,
        )
        return queued
    }

    // The result is whether the requester accepted the 1M request; callers log it as queued and
    // use it to decide whether to notify.
    private fun moveTo1M(): Boolean = mover.move()

    // Logs the policy's latest kbps and blocked fraction with only the last five characters of the
    // address. Locale.ROOT keeps the decimal separator as a dot whatever the device locale.
    private fun log(change: String, reason: String, peerIntervalMs: Double, oneEvent: Int) {
        android.util.Log.i(
            "BluetoothVideo",
            String.format(
                Locale.ROOT,
                "BENCHMARK adaptive_phy: link=%s | peer=...%s | %s | reason=%s | kbps=%d | blocked=%.2f | intervalMs=%.2f | oneEventKbps=%d",
                link, address?.takeLast(5) ?: "unknown", change, reason,
                policy.lastKbps, policy.lastBlockedFraction, peerIntervalMs, oneEvent,
            ),
        )
    }

    companion object {
        /** Peer-quiet grace: 4 s. */
        const val PEER_HEARD_MS = 4_000L
    }
}
