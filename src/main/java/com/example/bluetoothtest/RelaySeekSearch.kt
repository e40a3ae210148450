package com.example.bluetoothtest

/**
 * The phone-side search engine for one seek. Pure deciding: every Bluetooth
 * operation is an [Effects] call, and effects.stopped() is polled between steps.
 */
class RelaySeekSearch<P>(
    private val budget: Int,            // 2 allows the fallback pass through helper relays; 1 never does
    private val nonce: ByteArray?,      // per-seek nonce; tokens are matched
    private val token: ByteArray?,
    // Test mode: plain identifier matching, no token. Either this or both nonce and token are set.
    private val plainId: ByteArray?,
    private val skip: List<ByteArray>,  // relays this seek skips
    private val deadlineMs: Long,       // the seek budget — every phase stops at its end
    private val clock: () -> Long,
    private val config: Config,
    private val effects: Effects<P>,
) {
    class Config(
        val scanMs: Long = 3_000,
        val fanout: Int = 2,
        val connectMs: Long = 4_000,
    )

    sealed class Outcome<P> {
        class Failed<P>(val reason: RelaySetupFailure) : Outcome<P>()
        class TargetLinked<P>(val offer: SeenOffer<P>) : Outcome<P>()
        class ChildReady<P>(val offer: SeenOffer<P>, val relays: Int) : Outcome<P>()
    }

    enum class DialResult { LINKED, IDENTITY, FAILED }

    sealed class ChildResult {
        class Ready(val relays: Int) : ChildResult()
        object NoSeek : ChildResult()
        object Identity : ChildResult()
        object Closed : ChildResult()
        class Fail(val reason: RelaySetupFailure) : ChildResult()
    }

    interface Effects<P> {
        fun offers(sinceMs: Long): List<SeenOffer<P>>
        /** Scans until [untilMs] or until done() returns true. Returns the ms scanned. */
        fun scan(untilMs: Long, done: () -> Boolean): Long
        fun stopped(): Boolean
        fun isOwnId(rdi: ByteArray): Boolean

        /** One dial of one target; attempts counted via callback. */
        fun dialTarget(offer: SeenOffer<P>, allowRetry: Boolean, attempts: (Int) -> Unit): DialResult

        /** Hop 1 of a fallback pass: connect to the offer's radio and ask it to seek. */
        fun dialChild(offer: SeenOffer<P>, remainingMs: Int, allowRetry: Boolean,
                      attempts: (Int) -> Unit): ChildResult
    }

    /**
     * Sum of attempts reported by the dial callbacks, not the number of dial calls.
     */
    var dials = 0
        private set
    var scannedMs = 0L
        private set
    var usedCache = false
        private set

    init {
        require(budget in 1..2)
        // Test mode needs only plainId; otherwise both nonce and token are required.
        require(plainId != null || (nonce != null && token != null))
    }

    fun matches(offer: SeenOffer<P>): Boolean {
        val a = offer.announcement
        if (!offer.consents || !a.rotating) return false
        if (effects.isOwnId(offer.rdi)) return false // can't tank through ourself
        plainId?.let { return offer.rdi.contentEquals(it) } // test mode: identity is the confirmation
        return RelaySeek.token(requireNotNull(nonce), offer.rdi).contentEquals(token)
    }

    private fun timeLeft() = deadlineMs - clock()

    /**
     * Keeps the latest sighting per address, puts offers seen at least twice first and then
     * stronger signal, and returns at most three.
     */
    private fun targetAddresses(since: Long): List<SeenOffer<P>> =
        effects.offers(since)
            .filter { matches(it) }
            .groupBy { it.address }
            .values
            .map { group -> group.maxByOrNull { it.lastSeenMs }!! }
            .sortedWith(
                compareByDescending<SeenOffer<P>> { confirmed -> confirmed.count >= 2 }
                    .thenByDescending { it.rssi }
            )
            .take(3)

    fun run(): Outcome<P> {
        val started = clock()
        // With less than 3 s left nothing is tried, and the seek fails as TIMEOUT.
        if (timeLeft() < 3_000) return Outcome.Failed(RelaySetupFailure.TIMEOUT)
        // Matches seen in the last 5 s are dialed without any scan.
        val cached = targetAddresses(started - 5_000)
        usedCache = cached.isNotEmpty()
        var targets = cached
        if (targets.isEmpty()) {
            // Only scan if enough budget survives the mode that follows.
            val reserve = if (budget >= 2) maxOf(6_000L, config.connectMs + 9_000) else 6_000L
            // With budget 2 and the default connectMs of 4000 the reserve is 13000 ms, so 15 s
            // left gives a 2000 ms window and 13 s or less skips the scan.
            val window = minOf(config.scanMs, timeLeft() - reserve)
            if (window > 0) {
                val since = clock()
                var hitAt: Long? = null
                // The scan ends early on stop, on three matched addresses, or one second after the
                // first match appeared.
                scannedMs = effects.scan(since + window) {
                    val found = targetAddresses(since)
                    if (found.isNotEmpty() && hitAt == null) hitAt = clock()
                    effects.stopped() ||
                        found.size >= 3 || (hitAt != null && clock() - hitAt!! >= 1_000)
                }
                targets = targetAddresses(since)
            }
        }
        var identitySeen = false
        var targetFailed = false
        for (offer in targets) {
            if (effects.stopped()) break
            // The three-dial cap counts attempts reported by the callbacks and is shared with the
            // fallback pass.
            if (dials >= 3 || timeLeft() <= 0) break
            val remaining = 3 - dials
            // A retry is allowed only while at least two dials remain under the cap.
            when (effects.dialTarget(offer, allowRetry = remaining >= 2) { dials += it }) {
                DialResult.LINKED -> return Outcome.TargetLinked(offer)
                DialResult.IDENTITY -> identitySeen = true
                DialResult.FAILED -> targetFailed = true
            }
        }
        if (budget < 2) {
            return Outcome.Failed(
                when {
                    // TIMEOUT needs targets to have existed; with none the failure is NO_ROUTE.
                    timeLeft() <= 0 && targets.isNotEmpty() -> RelaySetupFailure.TIMEOUT
                    // At least one target answered IDENTITY and none failed outright.
                    identitySeen && !targetFailed -> RelaySetupFailure.CHILD_AUTHENTICATION
                    else -> RelaySetupFailure.NO_ROUTE
                }
            )
        }
        // Fallback pass: a seek-capable relay whose own listener is not already a matched target.
        val excluded = targets.map { it.address }.toSet()
        val childNow = clock()
        // Candidates are helpers seen in the last 10 s that are not ourselves, not skipped, not at
        // a target address and not matches themselves. One is kept per id prefix, strongest first,
        // up to fanout clamped to 1..2.
        val children = effects.offers(childNow - 10_000)
            .filter {
                it.helper && !effects.isOwnId(it.rdi) && !RelaySeek.skipped(it.rdi, skip) &&
                    it.address !in excluded && !matches(it)
            }
            .groupBy { prefixHex(it.rdi) }
            .values.map { group -> group.maxByOrNull { it.lastSeenMs }!! }
            .sortedByDescending { it.rssi }
            .take(config.fanout.coerceIn(1, 2))
        var childReached = false // a child answered with a failure
        var childNoRoute = false
        var childTimedOut = false
        var childFailure: RelaySetupFailure? = null
        for (child in children) {
            if (effects.stopped()) break
            if (dials >= 3) break
            // Do not begin a child without enough time left for its connect and answer.
            if (timeLeft() - config.connectMs < 9_000) {
                childTimedOut = true
                break
            }
            // The child needs a helper sighting within the last 10 s; otherwise it is passed over
            // without a dial.
            val fresh = effects.offers(clock() - 10_000).filter {
                it.rdi.contentEquals(child.rdi) && it.helper
            }.maxByOrNull { it.lastSeenMs } ?: continue
            // The child gets the time left less a second, capped at 20 s.
            val childTimeout = minOf(timeLeft() - 1_000, 20_000L)
            if (childTimeout < 2_000) {
                childTimedOut = true
                break
            }
            when (val result = effects.dialChild(fresh, childTimeout.toInt(),
                allowRetry = 3 - dials >= 2) { dials += it }) {
                is ChildResult.Ready -> return Outcome.ChildReady(fresh, result.relays)
                is ChildResult.Fail -> {
                    childReached = true
                    childFailure = result.reason
                    // Any child's NO_ROUTE makes the whole seek fail as NO_ROUTE.
                    if (result.reason == RelaySetupFailure.NO_ROUTE) {
                        childNoRoute = true
                    }
                }
                ChildResult.NoSeek, ChildResult.Identity, ChildResult.Closed -> Unit
            }
        }
        if (timeLeft() <= 0) childTimedOut = true
        return Outcome.Failed(
            if (childReached && !childNoRoute) {
                // childFailure holds the last failing child's reason; running out of time reports
                // TIMEOUT instead.
                if (childTimedOut) RelaySetupFailure.TIMEOUT else childFailure ?: RelaySetupFailure.NO_ROUTE
            } else {
                RelaySetupFailure.NO_ROUTE
            }
        )
    }
}
