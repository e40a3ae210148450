package com.example.bluetoothtest

import java.util.TreeMap

/**
 * The relay's inbound-health verdict (pure, no Android dependencies).
 * The baseline is the rate carried over the 8 s before a child joined;
 * after a grace period the recent 3 s rate is compared with it, and a
 * drop is returned once it stays below 65 % of the baseline for 500 ms.
 */
class AudioLiveRelayInboundGuard(
    /** Nominal rate in kb/s, the reference for the fallback baseline. */
    private val nominalKbps: Double,
) {
    enum class Verdict { OK, DROP_CHILD }

    companion object {
        /** Averaging window. */
        const val WINDOW_MS = 3_000L
        /** Baseline span measured before the child's join. */
        const val BASELINE_SECONDS = 8
        /** Grace after a join or resume before evaluation. */
        const val GRACE_MS = 1_000L
        /** Degradation must persist this long before a drop. */
        const val CONFIRM_MS = 500L
        /** Fraction of baseline that counts as healthy. */
        const val DEGRADED_RATIO = 0.65
        /** Baseline fallback when not enough history exists yet. */
        const val NOMINAL_DISCOUNT = 0.75
        /** How long a child must be carried healthily. */
        const val HEALTHY_MS = 60_000L
        /** Bounded history. */
        private const val KEEP_SECONDS = 40
    }

    /**
     * Volatile so it can be read without the lock. It changes only when an evaluation runs past
     * the grace period.
     */
    @Volatile var lastRecentKbps: Double = 0.0; private set

    // Per-second byte buckets.
    private val seconds = TreeMap<Long, Long>()
    private var baselineKbpsAtJoin: Double = 0.0
    private var childJoinedMs: Long? = null
    private var degradedSinceMs: Long? = null
    private var paused = false

    val baselineKbps: Double get() = baselineKbpsAtJoin

    @Synchronized
    fun onBytes(bytes: Int, nowMs: Long) {
        // One bucket per whole second. Bytes arriving within the same second are summed.
        seconds.merge(nowMs / 1_000L, bytes.toLong()) { a, b -> a + b }
        // Keeps the 40 newest buckets. Seconds with no bytes have no bucket.
        while (seconds.size > KEEP_SECONDS) seconds.pollFirstEntry()
    }

    @Synchronized
    fun onPausedChanged(isPaused: Boolean, nowMs: Long) {
        paused = isPaused
        // Any pause change discards pending degradation, so a drop needs a fresh 500 ms.
        degradedSinceMs = null
        // Resuming restarts the grace of an already joined child.
        if (!isPaused && childJoinedMs != null) {
            childJoinedMs = nowMs
        }
    }

    @Synchronized
    fun onChildCount(count: Int, nowMs: Long) {
        // Only the first child sets the join time and baseline. Later nonzero counts keep them.
        if (count > 0 && childJoinedMs == null) {
            childJoinedMs = nowMs; degradedSinceMs = null
            baselineKbpsAtJoin = measuredBaselineKbps(nowMs)
        } else if (count == 0) {
            childJoinedMs = null; degradedSinceMs = null
        }
    }

    @Synchronized
    fun childCarriedHealthily(nowMs: Long): Boolean =
        childJoinedMs?.let { nowMs - it >= HEALTHY_MS } == true &&
            degradedSinceMs == null

    @Synchronized
    fun verdict(nowMs: Long): Verdict {
        val joined = childJoinedMs ?: return Verdict.OK
        // Wait for the grace plus one full averaging window.
        if (paused || nowMs - joined < GRACE_MS + WINDOW_MS) return Verdict.OK
        val kbps = recentKbps(nowMs); lastRecentKbps = kbps
        if (kbps >= baselineKbpsAtJoin * DEGRADED_RATIO) {
            degradedSinceMs = null
            return Verdict.OK
        }
        // The first degraded evaluation starts the clock. A drop comes only if a later call, 500
        // ms on, is still degraded.
        val since = degradedSinceMs ?: nowMs.also { degradedSinceMs = it }
        return if (nowMs - since >= CONFIRM_MS) Verdict.DROP_CHILD else Verdict.OK
    }

    private fun recentKbps(nowMs: Long): Double {
        val nowS = nowMs / 1_000L
        // The end is exclusive, so the current partial second is left out. Example: 3 × 6_000
        // bytes is 144_000 bits / 3_000 ms = 48 kb/s.
        return seconds.subMap(nowS - WINDOW_MS / 1_000L, nowS)
            .values.sum() * 8.0 / WINDOW_MS
    }

    private fun measuredBaselineKbps(joinMs: Long): Double {
        val joinS = joinMs / 1_000L
        val base = seconds.subMap(joinS - BASELINE_SECONDS, joinS).values
        // Fewer than 4 buckets falls back to 75 % of nominal, e.g. 64 becomes 48. Otherwise the
        // sum is divided by the full 8 s.
        if (base.size < 4) return nominalKbps * NOMINAL_DISCOUNT
        return base.sum() * 8.0 / (BASELINE_SECONDS * 1_000L)
    }
}
