/*
 * Runs one caller-side relay seek. next takes requests from the rings, drops those whose hop has
 * no fresh offer or is remembered as having no route, and wraps the first usable one as an L2CAP
 * peer. That peer's RelayRoute carries a RelaySeekRoute pointing back to this attempt. record
 * passes each dial outcome to the rings and the shared caller memory. finish releases the duty
 * reservation once and logs the request and dial totals.
 */
package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log

/** One caller-side seek attempt; end it with finish. */
class RelaySeekAttempt(
    internal val contactPrefix: String,
    private val transport: BluetoothTransportOption,
    internal val rings: RelaySeekRings,
    private val selectors: List<RelaySeekSelectors.Selector>,
    internal val endMs: Long,
    private val epoch: Long
) {
    /**
     * Set only by record on READY, and volatile so that threads reading it see the write.
     */
    @Volatile
    var succeeded: Boolean = false
        private set

    @Volatile
    var finished: Boolean = false
        private set

    /**
     * Used as an identity key, released from RelayDutyReservation.shared in finish.
     */
    internal val reservationOwner = Any()

    /**
     * Loops until one request produces a peer, or returns null when the rings have nothing left.
     * Each skipped request is recorded with zero dials.
     */
    internal fun next(mayWait: Boolean): BleL2capPeer? {
        while (true) {
            val request = rings.next(SystemClock.elapsedRealtime()) ?: return null
            val offer = RelaySeekCaller.freshHop(request.hop, transport, mayWait)
            if (offer == null) {
                rings.record(request, RelaySeekRings.Outcome.STALE, 0)
                Log.i("BluetoothVideo", prefix() + RelaySeekLog.line(
                    "caller", "stale", request.ring, request.budget, request.selector.kind
                ))
                continue
            }
            if (RelaySeekCaller.memory.recentlyNoRoute(request.hop, request.selector.rdi, request.budget)) {
                rings.record(request, RelaySeekRings.Outcome.NO_ROUTE, 0)
                Log.i("BluetoothVideo", prefix() + RelaySeekLog.line(
                    "caller", "remembered_no_route", request.ring, request.budget, request.selector.kind
                ))
                continue
            }
            // target is the selector's rdi and helperPrefix is the hop, each copied so that later
            // changes to the request arrays do not reach the route.
            val routed = RelayRoute(
                request.selector.rdi.copyOf(),
                request.hop.copyOf(),
                request.budget,
                rotating = true,
                seek = RelaySeekRoute(this, request)
            )
            return BleL2capPeer(
                device = offer.peer.device,
                label = "seek via ${request.budget}",
                announcement = RelayedCalls.routedAnnouncement(
                    request.selector.rdi, request.budget, offer.announcement
                ),
                relayRoute = routed
            )
        }
    }

    internal fun directPeer(): BleL2capPeer? =
        RelaySeekCaller.directPeerFor(contactPrefix, transport)

    internal fun record(route: RelaySeekRoute, outcome: RelaySeekRings.Outcome, dials: Int) {
        rings.record(route.request, outcome, dials)
        when (outcome) {
            // On READY the hop is remembered as reaching this contact for this attempt's epoch,
            // and the contact's memory entry is reset.
            RelaySeekRings.Outcome.READY -> {
                succeeded = true
                RelaySeekCaller.memory.rememberReached(contactPrefix, epoch, route.request.hop)
                RelaySeekCaller.memory.reset(contactPrefix)
            }
            RelaySeekRings.Outcome.NO_ROUTE ->
                RelaySeekCaller.memory.rememberNoRoute(
                    route.request.hop, route.request.selector.rdi, route.request.budget
                )
            else -> Unit
        }
    }

    /**
     * Later calls return at once, so the reservation release and the failure backoff each happen
     * at most once. backoff defaults to true when nothing was found; when it is false,
     * memory.failed is skipped.
     */
    internal fun finish(found: Boolean, backoff: Boolean = !found) {
        if (finished) return
        finished = true
        RelayDutyReservation.shared.release(reservationOwner)
        if (!found && backoff) RelaySeekCaller.memory.failed(contactPrefix)
        Log.i("BluetoothVideo", prefix() + RelaySeekLog.line(
            "caller", if (found) "finished_found" else "cant_find"
        ) + " | requests=${rings.requests} | dials=${rings.dials} | selectors=${selectors.size}")
    }

    /** Marks log lines for benchmark runs in debug builds. */
    private fun prefix(): String = if (BuildConfig.DEBUG) "BENCHMARK " else ""
}
