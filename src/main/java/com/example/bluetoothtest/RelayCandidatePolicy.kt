/*
 * Stateless checks that decide whether a failed relay route may be replaced by another candidate,
 * plus the log line written for each retry.
 */
package com.example.bluetoothtest

/** Pure decisions for falling back to the next relay candidate. */
internal object RelayCandidatePolicy {
    /**
     * Retrying requires all of the following: the feature is enabled, the link is still dialing,
     * it is not yet ready, fewer than three attempts have been made, and the elapsed time is
     * between 0 and 40 s inclusive. For example, attempts=3 or elapsedMs=40_001 refuses.
     */
    fun mayTryNext(enabled: Boolean, attempts: Int, elapsedMs: Long, readyReached: Boolean, stillDialing: Boolean) = enabled &&
        !readyReached &&
        stillDialing &&
        attempts < 3 &&
        elapsedMs in 0L..40_000L

    /**
     * The candidate must match the failed route's rotating mode and the first six target bytes,
     * and must use a helper prefix not already tried.
     */
    fun acceptable(failed: RelayRoute, next: RelayRoute, triedHelpers: List<ByteArray>) =
        next.rotating == failed.rotating && next.target.copyOf(6).contentEquals(failed.target.copyOf(6)) &&
            triedHelpers.none { it.contentEquals(next.helperPrefix) }

    /**
     * The "BENCHMARK " prefix is added only in debug mode.
     */
    fun nextLine(attempt: Int, route: RelayRoute, elapsedMs: Long, previous: Throwable, debug: Boolean) =
        (if (debug) "BENCHMARK " else "") + "relayed_route: role=caller | attempt=$attempt | helper=${
            RelayHopPolicy.hex(
                route.helperPrefix
            )
        } | target=${RelayHopPolicy.hex(route.target)} | budget=${route.relays} | afterMs=$elapsedMs | previousError=${previous::class.java.simpleName}"
}
