package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log
import kotlin.concurrent.thread

// Caller side of relay-seek: picks helper hops from the shared scan and
// starts a search attempt through them.

object RelaySeekCaller {
    val memory = RelaySeekCallerMemory { SystemClock.elapsedRealtime() }

    /** Outcome of [start]. */
    sealed class Start {
        class Search(val attempt: RelaySeekAttempt, val peer: BleL2capPeer) : Start()
        class BackedOff(val waitMs: Long) : Start()
        class NotPossible(val reason: String) : Start()
    }

    /** Extra wait past the attempt deadline before the watchdog ends it. */
    private const val WATCHDOG_MARGIN_MS = 5_000L

    fun start(
        contactPrefix: String,
        transport: BluetoothTransportOption,
        maxRelays: Int,
        require: Int,
        automatic: Boolean = false,
    ): Start {
        if (!RelaySeekFeature.active()) {
            return Start.NotPossible("off")
        }
        if (!RelaySeekFeature.callerScope(
                RotatingDiscoveryFeature.enabled,
                Bmh3Feature.enabled,
            )
        ) {
            return Start.NotPossible("scope")
        }
        // Relay-seek is not offered over Classic RFCOMM.
        if (transport == BluetoothTransportOption.CLASSIC_RFCOMM) {
            return Start.NotPossible("classic")
        }
        if (automatic) {
            // Backoff applies only to automatic starts. A start by the user is never held back.
            val backoff = memory.backoffMs(contactPrefix)
            if (backoff > 0) return Start.BackedOff(backoff)
        }
        val localLease = RotatingDiscovery.seekWindow(contactPrefix)
            ?: return Start.NotPossible("no_lease")
        // The wall clock is used only for epoch math. Deadlines and sighting ages use
        // elapsedRealtime, which ignores clock changes.
        val now = DiscoveryWallClock.nowMs()
        val epochMs = RotatingDiscoveryIds.epochSeconds * 1000L
        val msInEpoch = RotatingDiscoveryIds.msUntilBoundary(now)
        // Example: with 60-second epochs and 15000 ms into the epoch, the result is 60000 - 15000
        // = 45000 ms left.
        val msToEpochEnd = epochMs - msInEpoch
        // A failure reading the epoch is reported as no_epoch instead of being thrown.
        val epoch = runCatching { RotatingDiscovery.currentEpoch() }.getOrNull()
            ?: return Start.NotPossible("no_epoch")
        val selectors = RelaySeekSelectors.selectors(
            window = localLease,
            directEpoch = directRecognitionEpoch(contactPrefix),
            // msInEpoch holds the time until the boundary, msToEpochEnd the time since it.
            msUntilBoundary = msInEpoch,
            msSinceBoundary = msToEpochEnd,
            epochSeconds = RotatingDiscoveryIds.epochSeconds,
        )
        if (selectors.isEmpty()) return Start.NotPossible("no_selector")
        val hops = firstHops(contactPrefix, transport, epoch)
        if (hops.isEmpty()) return Start.NotPossible("no_helpers")
        // The attempt runs for 45 seconds.
        val deadline = SystemClock.elapsedRealtime() + 45_000L
        val rings = RelaySeekRings(
            deadline,
            selectors,
            hops,
            maxRelays,
            require,
            RelaySeekFeature.connectMs,
        ) { SystemClock.elapsedRealtime() }
        val attempt = RelaySeekAttempt(
            contactPrefix,
            transport,
            rings,
            selectors,
            deadline,
            epoch,
        )
        // The duty reservation is taken only after the attempt exists, because it is keyed by the
        // attempt's reservation owner. On refusal nothing else has been started, so no watchdog
        // thread is left behind.
        if (!RelayDutyReservation.shared.tryAcquire(attempt.reservationOwner)) {
            return Start.NotPossible("duty_held")
        }
        // Watchdog: finish the attempt if it is still running after its
        // deadline plus a margin.
        thread(isDaemon = true, name = "RelaySeekAttemptWatchdog") {
            try {
                // This sleep counts 50 seconds from thread start, not from the deadline. It begins
                // slightly after the deadline was taken, so it always fires after the deadline.
                Thread.sleep(45_000L + WATCHDOG_MARGIN_MS)
            } catch (_: InterruptedException) {
                return@thread
            }
            // The finished check lets an attempt that ended normally pass untouched.
            if (!attempt.finished) attempt.finish(false, false)
        }
        val request = attempt.next(false) ?: run {
            // The attempt is finished at once so the watchdog later finds it finished.
            attempt.finish(false)
            return Start.NotPossible("no_request")
        }
        val benchmark = if (BuildConfig.DEBUG) "BENCHMARK " else ""
        Log.i(
            "BluetoothVideo",
            benchmark + RelaySeekLog.line("caller", "started") +
                " | hops=" + hops.size +
                " | selectors=" + selectors.size +
                " | max_requests=" + rings.maxRequests,
        )
        return Start.Search(attempt, request)
    }

    /** First-ring hops: newest sighting of each helper RDI on the given
        transport, excluding the contact itself, ordered by RSSI (weakest
        first when far-first is on, strongest first otherwise). The helper
        that reached the contact before goes first. */
    private fun firstHops(
        contactPrefix: String,
        transport: BluetoothTransportOption,
        epoch: Long,
    ): List<ByteArray> {
        val now = SystemClock.elapsedRealtime()
        val offers = RelayedCallsRuntime.seekOffers
            .since(now - 10_000L)
            .filter {
                it.helper && transportOption(it.announcement) == transport &&
                    !isContact(it, contactPrefix)
            }
            .groupBy { it.rdi.prefixHex() }
            .map { (_, samples) -> samples.maxBy { it.lastSeenMs } }
        val reached = memory.reachedBy(contactPrefix, epoch)
        var hops = if (RelaySeekFeature.farFirst) {
            offers.sortedBy { it.rssi }
        } else {
            offers.sortedByDescending { it.rssi }
        }
        // Sorting by a Boolean descending puts the reached helper first. The sort is stable, so
        // the remaining hops keep their RSSI order.
        hops = hops.sortedByDescending { it.rdi.prefixHex() == reached }
        // The RDIs are copied so the ring does not share arrays with the scan's offers.
        return hops.take(RelaySeekFeature.firstHops).map { it.rdi.copyOf() }
    }

    /** Newest helper sighting of the given hop, waiting up to one second for
        the shared scan to pick it up when [mayWait] is set. */
    fun freshHop(
        rdi: ByteArray,
        transport: BluetoothTransportOption,
        mayWait: Boolean,
    ): SeenOffer<BleL2capPeer>? {
        val patience = if (mayWait) 1_000L else 0L
        val until = SystemClock.elapsedRealtime() + patience
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val offer = RelayedCallsRuntime.seekOffers
                .since(now - 10_000L)
                .filter {
                    it.rdi.contentEquals(rdi) && it.helper &&
                        transportOption(it.announcement) == transport
                }
                .maxByOrNull { it.lastSeenMs }
            // With mayWait false, the deadline equals the first now, so only one pass runs. With
            // mayWait true, the scan is polled every 100 ms, about 11 times, before it returns
            // null.
            if (offer != null || now >= until) return offer
            Thread.sleep(100)
        }
    }

    /** Peer of the newest recent sighting of the contact itself on the given
        transport. */
    fun directPeerFor(
        contactPrefix: String,
        transport: BluetoothTransportOption,
    ): BleL2capPeer? {
        if (RelayedCallsFeature.noDirectSightings) {
            return null
        }
        val now = SystemClock.elapsedRealtime()
        val offers = RelayedCallsRuntime.seekOffers
            .since(now - 5_000L)
            .filter {
                transportOption(it.announcement) == transport &&
                    isContact(it, contactPrefix)
            }
        return offers.maxByOrNull { it.lastSeenMs }?.peer
    }

    /** The epoch under which the contact was recognized directly in a recent
        sighting, if any. */
    private fun directRecognitionEpoch(contactPrefix: String): Long? {
        val now = SystemClock.elapsedRealtime()
        val offers = RelayedCallsRuntime.seekOffers
            .since(now - 5_000L)
        val hit = offers
            .flatMap { RotatingDiscovery.recognize(it.announcement) }
            .firstOrNull { it.contact.toString().startsWith(contactPrefix) }
        return hit?.epoch
    }

    private fun isContact(offer: SeenOffer<BleL2capPeer>, contactPrefix: String): Boolean {
        // An announcement recognized as more than one contact, or as none, counts as not the
        // contact.
        return RotatingDiscovery.recognize(offer.announcement).singleOrNull()?.let {
            it.contact.toString().startsWith(contactPrefix)
        } == true
    }
}
