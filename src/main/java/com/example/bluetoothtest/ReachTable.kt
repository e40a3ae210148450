package com.example.bluetoothtest

import kotlin.random.Random

/**
 * Relay acceptance: without a pin any first hop is allowed; otherwise the pin
 * must be non-empty and equal to the first hop.
 */
fun relayPinAllows(pin: ByteArray?, firstHop: ByteArray?): Boolean =
    pin == null || (pin.isNotEmpty() && firstHop?.contentEquals(pin) == true)

/**
 * Route table of targets we can reach, directly or through relays, learned from offer
 * sightings and reach pages. Every new route passes admission control (repeat sighting,
 * intake rate, per-relay and per-target limits, capacity).
 *
 * Generic over the transport handle P so the table is plain JVM and testable.
 */
class ReachTable<P : Any>(
    ownPrefix: ByteArray,
    private val config: ReachConfig = ReachConfig(),
    private val clock: () -> Long,
    private val random: Random = Random.Default,
    /**
     * The deployment the table serves: offers and pages whose rotating flag differs are
     * ignored.
     */
    val rotating: Boolean = false,
    /**
     * Our own ids, used to drop pages, offers and paths that lead back to us. Defaults to
     * the own prefix alone.
     */
    ownIds: (() -> List<ByteArray>)? = null,
    /**
     * Whether direct sightings count: when false, offers create no direct observations and
     * no direct offer is returned.
     */
    private val directSightings: () -> Boolean = { true }
) {
    // Copied so later changes to the caller's array cannot alter which ids count as our own.
    private val ownPrefix = ownPrefix.copyOf()
    private val ownIdsNow: () -> List<ByteArray> = ownIds ?: { listOf(this.ownPrefix) }

    private class Observation(
        val target: ByteArray,
        val targetKey: String,
        val relay: ByteArray?,
        val relayKey: String?,
        /** Cost as reported for the target; advertising adds one hop for ourselves. */
        var rawCost: Int,
        /** Relay-measured age at observation; effective age adds local time since. */
        var ageAtObservationMs: Long,
        var observedMs: Long,
        val firstSeenMs: Long,
        var lastRefreshMs: Long,
        var used: Boolean = false
    ) {
        /**
         * A "-" relay marks a direct route; observe, markFailed and markUsed build the same key,
         * so a different format would stop failures and use from reaching the entry.
         */
        val routeKey: String get() = "$targetKey|${relayKey ?: "-"}"
        /**
         * Example: reported age 5000 ms, observed 1000 ms ago, gives 6000 ms.
         */
        fun ageMs(now: Long): Long = ageAtObservationMs + (now - observedMs)
    }

    private val observations = LinkedHashMap<String, Observation>()
    private val pending = LinkedHashMap<String, Pending>()
    private val offers = LinkedHashMap<String, OfferSighting<P>>()
    private val skipUntil = HashMap<String, Long>()
    private val intake = ArrayDeque<Long>()
    /** Hold-down per lost target: (cost limit, expiry). */
    private val holdDown = HashMap<String, Pair<Int, Long>>()

    // The id list is fetched on every check, so changes to our ids apply to the next page or
    // offer.
    private fun isOwn(bytes: ByteArray): Boolean = ownIdsNow().any { it.contentEquals(bytes) }

    // Page vias are two-byte prefixes, so only the first two bytes of each own id are compared.
    private fun isOwnVia(via: ByteArray): Boolean = ownIdsNow().any { it.copyOf(2).contentEquals(via) }

    private class Pending(val firstMs: Long)

    /** A candidate hop observed directly. First sighting never creates a route. */
    @Synchronized
    fun observeOffer(peer: P, announcement: DiscoveryAnnouncement, address: String, rssi: Int? = null) {
        /**
         * Only the peer's own offer (cost 0) is accepted here; relayed reach arrives through
         * pages.
         */
        if (!isPrivateCallOffer(announcement) || announcement.rotating != rotating ||
            announcement.routeCost != 0) return
        if (usesClassicTransport(announcement)) return
        // Only offers with the relay bit set are kept.
        if (announcement.flags and 1 == 0) return
        val now = clock()
        val key = prefixHex(announcement.nodeIdPrefix)
        if (isOwn(announcement.nodeIdPrefix)) return
        // Every sighting re-keys the offer: the map is insertion ordered, so eviction
        // always cuts the least-recently-sighted offer.
        offers.remove(key)
        offers[key] = OfferSighting(peer, announcement, now, address, rssi)
        while (offers.size > config.maxOffers) offers.remove(offers.keys.first())
        // A consenting peer sighted right here is a direct observation of age 0.
        if (directSightings() && RelayedCalls.consents(announcement, rotating)) {
            // Direct observations have no relay, raw cost 0 and age 0, and still go through
            // admission below.
            observe(announcement.nodeIdPrefix, null, 0, 0L, address, now)
        }
    }

    @Synchronized
    fun observePage(page: ReachPage, address: String) {
        val now = clock()
        if (page.rotating != rotating || isOwn(page.relayPrefix)) return
        for (entry in page.entries) {
            if (isOwn(entry.target)) continue
            if (isOwnVia(entry.via)) continue // a path through us is worthless to us
            // Entries at the relay limit are still taken, but advertisable adds our hop and drops
            // them.
            if (entry.cost > config.maxRelays) continue
            // A relay listing itself is skipped; that target is covered by its own offer.
            if (entry.target.contentEquals(page.relayPrefix)) continue
            observe(entry.target, page.relayPrefix, entry.cost, entry.ageMs, address, now)
        }
    }

    private fun observe(
        target: ByteArray,
        relay: ByteArray?,
        rawCost: Int,
        ageMs: Long,
        address: String,
        now: Long
    ) {
        // Pruning first means an expired route is not refreshed but must pass admission again.
        prune(now)
        val targetKey = prefixHex(target)
        val relayKey = relay?.let { prefixHex(it) }
        val routeKey = "$targetKey|${relayKey ?: "-"}"

        val existing = observations[routeKey]
        if (existing != null) {
            // Known route: refresh it; validation happened at admission.
            existing.ageAtObservationMs = minOf(existing.ageMs(now), ageMs)
            existing.observedMs = now
            existing.lastRefreshMs = now
            existing.rawCost = rawCost
            return
        }
        if ((skipUntil[routeKey] ?: 0L) > now) return
        // While the target is held down, only a path no costlier than the lost one is admitted.
        holdDown[targetKey]?.let { (bestCost, until) ->
            if (until > now && rawCost + 1 > bestCost) return
        }

        // Pending is per address, so the repeat sighting must come through the same address.
        val pendingKey = "$routeKey@$address"
        val first = pending[pendingKey]
        // A first sighting, or one after the window lapsed, only starts the wait and never creates
        // a route.
        if (first == null || now - first.firstMs > config.pendingWindowMs) {
            pending.remove(pendingKey)
            pending[pendingKey] = Pending(now)
            while (pending.size > config.maxPending) pending.remove(pending.keys.first())
            return
        }
        // Too soon: the pending entry keeps its start time, so a later sighting can still qualify.
        if (now - first.firstMs < config.minSightingGapMs) return

        // Sliding window of admission times; refreshes return earlier and never count.
        while (intake.isNotEmpty() && now - intake.first() >= config.intakeWindowMs) intake.removeFirst()
        if (intake.size >= config.newTargetsPerWindow) return
        if (relayKey != null && observations.values.count { it.relayKey == relayKey } >= config.perRelayTargets) return
        if (observations.values.count { it.targetKey == targetKey } >= config.maxRoutesPerTarget) return

        // When full, admission needs an unprotected route at least as costly as the newcomer.
        if (observations.size >= config.maxEntries && !evictWorseThan(rawCost, now)) return
        observations[routeKey] = Observation(
            target.copyOf(), targetKey, relay?.copyOf(), relayKey,
            rawCost, ageMs, now, now, now
        )
        intake.addLast(now)
        // Cleared only on admission; refused candidates keep pending until the window lapses.
        pending.remove(pendingKey)
    }

    // Used routes and routes older than protectedAfterMs can never be evicted.
    private fun isProtected(o: Observation, now: Long): Boolean =
        o.used || now - o.firstSeenMs >= config.protectedAfterMs

    /** Evicts the costliest unprotected entry unless it is cheaper than the newcomer. */
    private fun evictWorseThan(rawCost: Int, now: Long): Boolean {
        val victim = observations.values
            .filter { !isProtected(it, now) }
            .maxWithOrNull(compareBy<Observation> { it.rawCost }.thenBy { -it.lastRefreshMs })
            ?: return false
        // Equal cost still evicts, so a newcomer can replace a stale route of the same cost.
        if (victim.rawCost < rawCost) return false
        observations.remove(victim.routeKey)
        return true
    }

    private fun prune(now: Long) {
        val dead = observations.values.filter {
            it.ageMs(now) > config.maxAgeMs || now - it.lastRefreshMs > config.staleMs
        }
        for (d in dead) observations.remove(d.routeKey)
        // Targets left without any route enter hold-down: paths of equal or better cost are
        // welcome back, higher cost waits for the expiry below.
        for (d in dead) {
            if (observations.values.none { it.targetKey == d.targetKey }) {
                holdDown[d.targetKey] =
                    (dead.filter { it.targetKey == d.targetKey }.minOf { it.rawCost } + 1) to (now + config.holdDownMs)
            }
        }
        holdDown.entries.removeAll { it.value.second <= now }
        skipUntil.entries.removeAll { it.value <= now }
        pending.entries.removeAll { now - it.value.firstMs > config.pendingWindowMs }
        // Offers outlive freshness by a factor of two, so offer and rediscoverHop still find them
        // after directOffer stops returning them.
        offers.entries.removeAll { now - it.value.seenMs > config.offerFreshMs * 2 }
    }

    /**
     * Records a failed route: it is skipped for a while. A no-route failure also drops the
     * observation.
     */
    fun markFailed(relay: ByteArray?, target: ByteArray, noRoute: Boolean) = synchronized(this) {
        val now = clock()
        val targetKey = prefixHex(target)
        val relayKey = relay?.let { prefixHex(it) } ?: "-"
        val routeKey = "$targetKey|$relayKey"
        skipUntil[routeKey] = now +
            if (noRoute) config.noRouteSkipMs else config.failSkipMs
        // The skip set above also blocks immediate re-admission of the removed route.
        if (noRoute) observations.remove(routeKey)
    }

    /** A chosen route answered. Used entries are protected from eviction. */
    fun markUsed(relay: ByteArray?, target: ByteArray) = synchronized(this) {
        val targetKey = prefixHex(target)
        val relayKey = relay?.let { prefixHex(it) } ?: "-"
        // No effect when the route is not in the table.
        observations["$targetKey|$relayKey"]?.used = true
    }

    /** The target's own offer, if seen within [maxAgeMs]. */
    @Synchronized
    fun directOffer(target: ByteArray, maxAgeMs: Long = config.offerFreshMs): OfferSighting<P>? {
        if (!directSightings()) return null
        val now = clock()
        return offers[prefixHex(target)]?.takeIf { now - it.seenMs <= maxAgeMs }
    }

    /** The latest offer sighting for [prefix], regardless of age. */
    fun offer(prefix: ByteArray): OfferSighting<P>? = synchronized(this) { offers[prefixHex(prefix)] }

    /**
     * A fresh offer for [prefix] from a relay helper that [accept] admits, or null.
     */
    fun helperOffer(
        prefix: ByteArray,
        accept: (DiscoveryAnnouncement) -> Boolean = { true }
    ): OfferSighting<P>? = synchronized(this) {
        val now = clock()
        offers[prefixHex(prefix)]
            ?.takeIf { now - it.seenMs <= config.offerFreshMs }
            ?.takeIf { RelayedCalls.isRelayHelperOffer(it.announcement, rotating) }
            ?.takeIf { accept(it.announcement) }
    }

    /**
     * The offer for [hopPrefix] (or for [target] when [hopPrefix] is null) seen at or after
     * [seenAfterMs], or null.
     */
    @Synchronized
    fun rediscoverHop(hopPrefix: ByteArray?, target: ByteArray, seenAfterMs: Long): OfferSighting<P>? {
        if (hopPrefix != null && hopPrefix.contentEquals(target)) return null // the hop is the target itself
        return offers[prefixHex(hopPrefix ?: target)]?.takeIf { it.seenMs >= seenAfterMs }
    }

    /**
     * Routes to one target: a direct route when its offer is live, then relay routes whose
     * helper offer is live, best first.
     */
    fun callerRoutes(
        target: ByteArray,
        accept: (DiscoveryAnnouncement) -> Boolean = { true },
        requireRelays: Int = 0,
        /** First-hop pin: only a hop the pin allows may be chosen. */
        firstHopPin: ByteArray? = null
    ): List<ReachRoute<P>> = synchronized(this) {
        val now = clock()
        prune(now)
        val targetKey = prefixHex(target)
        val routes = mutableListOf<ReachRoute<P>>()
        // Direct routes are checked against the pin with a null hop.
        if (requireRelays == 0) directOffer(target)?.let { d ->
            if (accept(d.announcement) && relayPinAllows(firstHopPin, null)) {
                routes += ReachRoute(target.copyOf(), null, 0, 0L, d)
            }
        }
        for (obs in observations.values) {
            if (obs.targetKey != targetKey || obs.relay == null) continue
            // A nonzero requireRelays keeps only routes of exactly that raw cost.
            if (requireRelays != 0 && obs.rawCost != requireRelays) continue
            if ((skipUntil[obs.routeKey] ?: 0L) > now) continue
            val hopPrefix = obs.relay
            // A relay that is the target itself is not a relay.
            if (hopPrefix.contentEquals(target)) continue
            if (!relayPinAllows(firstHopPin, hopPrefix)) continue
            // The relay must have a fresh helper offer that accept admits.
            val hop = helperOffer(hopPrefix, accept) ?: continue
            routes += ReachRoute(target.copyOf(), hopPrefix.copyOf(), obs.rawCost, obs.ageMs(now), hop)
        }
        // Fewest relays first, then routes younger than 20 s, then signal in 15 dB bands
        // so small fluctuations do not reorder routes, then the freshest.
        routes.sortedWith(
            compareBy<ReachRoute<P>> { it.relays }
                .thenBy { if (it.ageMs < FRESH_AGE_MS) 0 else 1 }
                .thenBy { -(it.hop.rssi ?: -127) / BAND_DB }
                .thenBy { it.ageMs }
        )
    }

    /**
     * Targets reachable through at least one relay route; targets with a direct offer only
     * if [includeDirect].
     */
    fun relayedTargets(
        accept: (DiscoveryAnnouncement) -> Boolean = { true },
        includeDirect: Boolean = false
    ): List<ByteArray> = synchronized(this) {
        val now = clock()
        prune(now)
        // Nested directOffer and callerRoutes calls retake this object's monitor, which the JVM
        // allows for the holding thread.
        observations.values.filter { it.relay != null }.map { it.target }
            .distinctBy { prefixHex(it) }
            .filter { includeDirect || directOffer(it) == null }
            .filter { target -> callerRoutes(target, accept).any { it.nextHop != null } }
    }

    /**
     * The route for one dial attempt within [budget] hops: a consenting direct target first,
     * otherwise the best relay route using at most [budget] - 1 relays. Null means no route.
     */
    fun setupRoute(
        target: ByteArray,
        budget: Int,
        accept: (DiscoveryAnnouncement) -> Boolean = { true },
        /** First-hop pin: only this next hop may be chosen. */
        nextHopPin: ByteArray? = null
    ): ReachRoute<P>? = synchronized(this) {
        // Budget counts hops: 1 allows only a direct route.
        if (budget < 1) return null
        // For a direct route the pin is compared with the target's own prefix.
        directOffer(target)?.takeIf { accept(it.announcement) }
            ?.takeIf { relayPinAllows(nextHopPin, it.announcement.nodeIdPrefix) }
            ?.let { d ->
                // A direct route needs the target's consent.
                if (RelayedCalls.consents(d.announcement, rotating)) {
                    return ReachRoute(target.copyOf(), null, 0, 0L, d)
                }
            }
        if (budget == 1) return null
        // Example: budget 3 allows up to 2 relays.
        callerRoutes(target, accept, firstHopPin = nextHopPin).firstOrNull {
            it.nextHop != null && it.relays <= budget - 1
        }
    }

    /**
     * Page entries to advertise: the best route per target, cheapest and freshest first,
     * limited to the configured number of entries. Only routes with a live offer behind
     * them are included.
     */
    fun advertisable(): List<AdvertisedReach> = synchronized(this) {
        val now = clock()
        prune(now)
        val best = HashMap<String, Triple<Observation, Int, Int>>()
        for (obs in observations.values) {
            // Advertised cost adds our own hop: a direct sighting (raw 0) goes out as cost 1.
            val cost = obs.rawCost + 1
            if (cost > config.maxRelays) continue
            // A null means the age cannot be encoded in a page, so the route is left out.
            val age = ReachPageCodec.ageUnitsFor(obs.ageMs(now)) ?: continue
            if (obs.relay != null) {
                // New relay routes wait advertiseAfterMs before being advertised.
                if (now - obs.firstSeenMs < config.advertiseAfterMs) continue
                // Relay routes need a live helper offer from the relay.
                helperOffer(obs.relay) ?: continue
            } else if (directOffer(obs.target) == null) {
                continue // direct routes need the target's live offer
            }
            val cur = best[obs.targetKey]
            // Per target the lowest cost wins, then the lowest age units.
            if (cur == null || cost < cur.second || cost == cur.second && age < cur.third) {
                best[obs.targetKey] = Triple(obs, cost, age)
            }
        }
        // Order is cost, then age units, then the random draw, so equal entries do not always win
        // the same slots.
        best.values
            .map { it to random.nextInt() } // random tie-break for equal (cost, age)
            .sortedWith(compareBy({ it.first.second }, { it.first.third }, { it.second }))
            .map { it.first }
            .take(config.advertisedEntries)
            .map { (obs, cost, age) ->
                AdvertisedReach(
                    ReachPageEntry(obs.target.copyOf(), cost, age, (obs.relay ?: obs.target).copyOf(2)),
                    obs.relay != null
                )
            }
    }

    /** Debug/log view: cost distribution, e.g. "c0=3,c1=4,c2=5", or "none". */
    @Synchronized
    fun costSummary(): String = observations.values.groupingBy { it.rawCost }.eachCount()
        .toSortedMap().entries.joinToString(",") { "c${it.key}=${it.value}" }.ifEmpty { "none" }

    @Synchronized
    fun clear() {
        observations.clear(); pending.clear(); offers.clear(); skipUntil.clear(); intake.clear(); holdDown.clear()
    }

    val size: Int @Synchronized get() = observations.size

    private companion object {
        // Age below which a route ranks as live.
        const val FRESH_AGE_MS = 20_000L
        // Signal bucket for route ranking (dB): fluctuations within a band cannot
        // reorder routes, real improvements can.
        const val BAND_DB = 15
    }
}
