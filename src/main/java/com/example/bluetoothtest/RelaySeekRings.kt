package com.example.bluetoothtest

/**
 * Bounded ring ladder over first hops. Pure: no transport. Here ring order, exclusion
 * rules and skip lists are decided.
 */
class RelaySeekRings(
    private val attemptEndMs: Long,
    private val selectors: List<RelaySeekSelectors.Selector>,
    private val firstHops: List<ByteArray>,
    maxRelays: Int,
    require: Int,
    private val connectMs: Long,
    private val clock: () -> Long,
) {
    enum class Ring { ONE, ONE_B, TWO }

    /** Classified outcome of one request. */
    enum class Outcome { READY, NO_ROUTE, BUSY_OR_REFUSED, BINDING_FAILED, NO_SEEK, AMBIGUOUS, TIMEOUT, STALE, OTHER }

    class Request(
        val hop: ByteArray,
        val ring: Ring,
        val budget: Int,
        val selector: RelaySeekSelectors.Selector,
        val skip: List<ByteArray>,
        val remainingMs: Int,
    )

    /**
     * Ring one and ONE_B are skipped when require is 2, ring two when require is 1 or maxRelays is
     * below 2. ONE_B runs only if a neighbour selector exists.
     */
    private val rings: List<Ring> = buildList {
        val maxTwo = maxRelays.coerceAtMost(2)
        if (require != 2) {
            add(Ring.ONE)
            if (selectors.any { it.kind == RelaySeekSelectors.Kind.NEIGHBOUR }) add(Ring.ONE_B)
        }
        if (maxTwo >= 2 && require != 1) add(Ring.TWO)
    }

    private val excluded = HashSet<String>() // hop prefix hex
    private val ringOneMisses = LinkedHashSet<String>()
    private var ringIndex = 0
    private var hopIndex = 0
    var dials = 0
        private set
    var requests = 0
        private set
    var done = false
        private set

    /**
     * Keeps 2000 ms in reserve before attemptEndMs and caps at 20000 ms. With 10000 ms left this
     * gives 8000, and it can go negative.
     */
    fun remainingNow(now: Long = clock()): Long = minOf(20000L, attemptEndMs - now - 2000L)

    /** Request cap: every first hop once per ring. */
    val maxRequests: Int = firstHops.size * rings.size
    /** Hard ceiling on physical dials, twice the request cap. */
    val maxDials: Int = maxRequests * 2

    fun next(now: Long = clock()): Request? {
        if (done || requests >= maxRequests || dials >= maxDials) return null
        while (ringIndex < rings.size) {
            val ring = rings[ringIndex]
            while (hopIndex < firstHops.size) {
                // The index advances before any check, so a skipped or returned hop is not offered
                // again in this ring.
                val hop = firstHops[hopIndex++]
                if (excluded.contains(prefixHex(hop))) continue
                val budget = if (ring == Ring.TWO) 2 else 1
                val remaining = remainingNow(now)
                // Not enough time left for this budget: a one-hop shortfall ends the seek,
                // a two-hop shortfall moves on to the next ring.
                if (remaining - connectMs < RelaySeek.minAllowanceMs(budget)) {
                    if (budget == 1) { done = true; return null }
                    break // next ring
                }
                val selector = if (ring == Ring.ONE_B)
                    // selectors must not be empty, since first() throws.
                    selectors.first { it.kind == RelaySeekSelectors.Kind.NEIGHBOUR } else selectors.first()
                // Up to three ring-one NO_ROUTE prefixes in the order they were first recorded,
                // each cut to its first 2 bytes.
                val skip = if (ring == Ring.TWO) ringOneMisses.take(3)
                    .map { hexBytes(it).copyOf(2) } else emptyList()
                requests++
                return Request(hop, ring, budget, selector, skip, remaining.toInt())
            }
            ringIndex++
            hopIndex = 0
        }
        done = true
        return null
    }

    /** Record the outcome of a request together with the physical dials it took. */
    fun record(request: Request, outcome: Outcome, physicalDials: Int) {
        // Dials count for every outcome, so maxDials can stop the seek before maxRequests does.
        dials += physicalDials
        val prefix = prefixHex(request.hop)
        when (outcome) {
            Outcome.READY -> { done = true }
            // Ring-one misses become the skip list of ring two.
            Outcome.NO_ROUTE -> if (request.ring == Ring.ONE) ringOneMisses.add(prefix)
            Outcome.BUSY_OR_REFUSED, Outcome.BINDING_FAILED, Outcome.NO_SEEK, Outcome.AMBIGUOUS -> excluded.add(prefix)
            Outcome.TIMEOUT, Outcome.STALE, Outcome.OTHER -> Unit // hop remains consultable
        }
    }

    private fun hexBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        /** Map a relay setup failure onto an outcome class. */
        fun outcomeFor(reason: RelaySetupFailure?) = when (reason) {
            null -> Outcome.OTHER
            RelaySetupFailure.NO_ROUTE -> Outcome.NO_ROUTE
            RelaySetupFailure.BUSY, RelaySetupFailure.REFUSED -> Outcome.BUSY_OR_REFUSED
            // These map to OTHER, so the hop is neither excluded nor added to the skip list.
            RelaySetupFailure.CHILD_AUTHENTICATION -> Outcome.OTHER
            RelaySetupFailure.TIMEOUT -> Outcome.TIMEOUT
            RelaySetupFailure.LOOP -> Outcome.OTHER
        }
    }
}
