package com.example.bluetoothtest

/**
 * Rate-limits recovery requests per child: the allowed interval starts at 1.5 s, doubles
 * after each granted request up to 15 s, and resets once a minute has passed since the
 * last request.
 */
class RelayRecoveryBackoff {
    var requests = 0L; private set
    var suppressed = 0L; private set
    /**
     * This sentinel means no request has been granted yet, so the first call is always granted.
     */
    private var lastRequestNs = Long.MIN_VALUE
    var intervalNs = 1_500_000_000L; private set

    /** True means the caller should send the recovery request. */
    fun tryRequest(nowNs: Long): Boolean {
        val last = lastRequestNs
        if (last != Long.MIN_VALUE) {
            val sinceNs = nowNs - last
            // A request a minute or more ago starts a new episode at the base interval.
            if (sinceNs >= 60_000_000_000L) {
                intervalNs = 1_500_000_000L
            } else {
                if (sinceNs < intervalNs) {
                    // Suppressed calls leave lastRequestNs unchanged, so retrying does not extend
                    // the wait.
                    suppressed++
                    return false
                }
                // Doubles per granted request, capped at 15 s.
                intervalNs = (intervalNs * 2).coerceAtMost(15_000_000_000L)
            }
        }
        lastRequestNs = nowNs
        requests++
        return true
    }
}
