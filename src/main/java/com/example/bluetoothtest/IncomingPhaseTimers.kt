package com.example.bluetoothtest

import java.util.concurrent.ConcurrentHashMap

/**
 * Bundle of the two incoming phase timers plus milestones for
 * `incoming_phase` lines.
 *
 * - hop_auth is armed on [accepted] and closes with [legacyFirstFrame],
 *   [hopVerified] or [cancelAll].
 * - pre_invite is armed on [readerStarting] for calls and closes with
 *   [inviteArrived] or [cancelAll].
 */
class IncomingPhaseTimers(
    val generation: Long,
    private val hopSwitch: Boolean,
    private val preInviteSwitch: Boolean,
    private val clockNs: () -> Long = { System.nanoTime() },
) {
    val hop = PhaseTimer("hop_auth", clockNs)
    val preInvite = PhaseTimer("pre_invite", clockNs)

    // The first timestamp per milestone wins. putIfAbsent is atomic, so concurrent marks cannot
    // overwrite each other.
    private val marks = ConcurrentHashMap<IncomingMilestone, Long>()

    /** Set on a legacy first handshake frame. */
    @Volatile
    var legacyHop: Boolean = false
        private set

    /** Records the milestone once; true only on the first call per milestone. */
    fun mark(milestone: IncomingMilestone): Boolean = marks.putIfAbsent(milestone, clockNs()) == null

    // Null unless both TRANSPORT_ACCEPT and the milestone are marked. Nanoseconds are truncated to
    // whole ms, so 2 500 000 ns gives 2.
    fun sinceAcceptMs(milestone: IncomingMilestone): Long? {
        val accepted = marks[IncomingMilestone.TRANSPORT_ACCEPT] ?: return null
        return marks[milestone]?.let { (it - accepted) / 1_000_000L }
    }

    /** Arms hop_auth for the accepted transport; returns effective bound. */
    fun accepted(transport: BluetoothTransportOption, carrier: CarrierKind): Long? {
        // Marked even with the switch off, so milestone lines still have an accept base.
        mark(IncomingMilestone.TRANSPORT_ACCEPT)
        if (!hopSwitch) return null
        // The bound is returned only when hop.arm accepts it; otherwise the result is null.
        return IncomingPhaseBounds.hopBoundMs(transport, carrier)
            ?.takeIf { hop.arm(it) }
    }

    /** Closes hop_auth if armed, flagging [legacyHop]. */
    fun legacyFirstFrame(): Boolean {
        mark(IncomingMilestone.FIRST_HANDSHAKE_FRAME)
        // Set even when hop was never armed, so deadline lines still report a legacy handshake.
        legacyHop = true
        return hop.disarm()
    }

    fun hopVerified(): Boolean {
        mark(IncomingMilestone.HOP_VERIFIED)
        return hop.disarm()
    }

    fun endpointAuthenticated() {
        mark(IncomingMilestone.ENDPOINT_AUTHENTICATED)
    }

    /** Arms pre_invite at reader start for calls; returns effective bound. */
    fun readerStarting(
        session: IncomingSessionKind,
        transport: BluetoothTransportOption,
        carrier: CarrierKind,
        viaRelay: Boolean,
    ): Long? {
        mark(IncomingMilestone.READER_STARTED)
        // READER_STARTED is marked for every session kind, but only calls arm pre_invite.
        if (!preInviteSwitch || session != IncomingSessionKind.CALL) return null
        return IncomingPhaseBounds.preInviteBoundMs(transport, carrier, viaRelay)
            .takeIf { preInvite.arm(it) }
    }

    fun inviteArrived(): Boolean {
        mark(IncomingMilestone.FIRST_INVITE)
        return preInvite.disarm()
    }

    /** Disarms both timers. */
    fun cancelAll() {
        // Each disarm is called regardless of state, so cancelAll can run at any point.
        hop.disarm()
        preInvite.disarm()
    }

    /** Deterministic format of incoming_phase milestone lines. */
    fun milestoneLine(milestone: IncomingMilestone): String =
        "incoming_phase: milestone=${milestone.label} | gen=$generation | sinceAcceptMs=${sinceAcceptMs(milestone) ?: -1L}"

    // closed=true and legacyHop are written as they stand when the line is built.
    fun deadlineLine(
        timer: PhaseTimer,
        transport: BluetoothTransportOption,
        carrier: CarrierKind,
    ): String =
        "incoming_phase: event=deadline | timer=${timer.name} | gen=$generation | closed=true" +
            " | boundMs=${timer.boundMs} | transport=${transport.name} | carrier=${carrier.name} | legacyHop=$legacyHop"
}
