package com.example.bluetoothtest

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Slow-link decisions for a call link that stays on the 2M PHY.
 *
 * This file contains only pure policy/progress primitives; the caller
 * owns Bluetooth I/O and connection mutation.
 */
object SlowTwoMInPlace {
    const val HOP_CRAWL_MS = 1_500L
    const val ENDPOINT_CRAWL_MS = 2_000L
    const val NO_PROGRESS_MS = 1_500L
    const val CONFIRM_MS = 2_000L
    const val PROGRESS_AFTER_MOVE_MS = 1_500L
    const val EXTENSION_MS = 3_000L
    const val POLL_MS = 100L

    /** Link-PHY reads: delay before the first read after the move request, then between reads. */
    const val READ_FIRST_MS = 200L
    const val READ_EVERY_MS = 400L

    /** Upper bound for the re-discovery budget. */
    const val WINDOW_CAP_MS = 23_000L

    /**
     * All conditions must hold. A memory key, an applied split, the PHY arm or a static split each
     * disables this path.
     */
    fun applies(
        enabled: Boolean,
        setupPhy: BlePhyPreference,
        le: Boolean,
        direct: Boolean,
        hasMemoryKey: Boolean,
        splitApplied: Boolean,
        blePhyArm: Boolean,
        staticSplit: Boolean,
    ): Boolean =
        enabled && le && direct && !hasMemoryKey && setupPhy == BlePhyPreference.TWO_M &&
            !splitApplied && !blePhyArm && !staticSplit

    /** Extends [baseMs] to cover the callee's remaining window when the close time is known. */
    fun rediscoverBudgetMs(baseMs: Long, closeSinceOpenMs: Long?, calleeRestartMs: Long): Long {
        // An unknown or negative close time leaves the budget at baseMs.
        if (closeSinceOpenMs == null || closeSinceOpenMs < 0L) return baseMs
        // Example: closed at 5000 ms with a 1000 ms restart gives 20000 - 5000 + 1000 + 2000 =
        // 18000 ms. The result is clamped to 0..23000, so a late close yields 0 and baseMs wins.
        val calleeWindow = (20_000L - closeSinceOpenMs + calleeRestartMs.coerceAtLeast(0L) + 2_000L)
            .coerceIn(0L, WINDOW_CAP_MS)
        return maxOf(baseMs, calleeWindow)
    }

    fun line(
        node: String,
        trigger: String?,
        outcome: String,
        sinceOpenMs: Long,
        detail: String = "",
    ): String =
        "BENCHMARK adaptive_phy: link=call | node=$node | phy=2M | " +
            "reason=slow_2m_in_place | trigger=${trigger ?: "none"} | " +
            "outcome=$outcome | sinceOpenMs=$sinceOpenMs" +
            if (detail.isEmpty()) "" else " | $detail"

    /** [lastAtMs] is the clock time of the last socket read; 0 means no traffic yet. */
    class Progress(private val clockMs: () -> Long) {
        /**
         * Volatile so a mark() made on the reading thread is seen by whichever thread polls
         * lastAtMs.
         */
        @Volatile
        var lastAtMs: Long = 0L
            private set

        fun mark() {
            lastAtMs = clockMs()
        }

        /**
         * Before any traffic this returns 0 rather than a negative offset from openedAtMs.
         */
        fun sinceOpen(openedAtMs: Long): Long =
            if (lastAtMs <= 0L) 0L else (lastAtMs - openedAtMs).coerceAtLeast(0L)
    }

    /** Marks progress whenever bytes are read; it never queries or mutates the connection. */
    class ProgressInputStream(
        input: InputStream,
        private val progress: Progress,
    ) : FilterInputStream(input) {
        /**
         * End of stream (-1) is not progress.
         */
        override fun read(): Int = super.read().also {
            if (it >= 0) progress.mark()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also {
                // Zero-byte reads and end of stream do not count as progress.
                if (it > 0) progress.mark()
            }
    }

    /** Snapshot of the link state, with times measured since the link opened. */
    data class Observation(
        val sinceOpenMs: Long,
        val hopAuthAtMs: Long?,
        val lastProgressAtMs: Long,
        val phy: LinkPhyView,
        val finished: Boolean,
    )

    enum class LinkPhyView {
        ONE_M,
        TWO_M,
        OTHER;

        companion object {
            fun of(summary: String): LinkPhyView = when {
                // Order matters: only this exact symmetric text is ONE_M. A mixed "TX 2M / RX 1M"
                // contains "2M" and maps to TWO_M.
                summary.contains("TX 1M / RX 1M") -> ONE_M
                summary.contains("2M") -> TWO_M
                else -> OTHER
            }
        }
    }

    enum class Action {
        NONE,
        /** Request a move of the link to the 1M PHY. */
        REQUEST_1M,
        READ_PHY,
        CONFIRMED,
        FALLBACK_CLOSE,
        /** No resolution reached; the watch is finished without closing the link. */
        UNRESOLVED,
        /** The link is already on 1M; no move is requested. */
        NOT_TWO_M,
    }

    /** [cause] names the trigger or reason behind the action. */
    data class Decision(val action: Action, val cause: String = "")

    /** Watches one call link and decides when to move it to 1M or close it. */
    class Watch(
        private val guardMs: Long,
        private val hopCrawlMs: Long = HOP_CRAWL_MS,
        private val endpointCrawlMs: Long = ENDPOINT_CRAWL_MS,
        private val noProgressMs: Long = NO_PROGRESS_MS,
        private val confirmMs: Long = CONFIRM_MS,
        private val progressAfterMoveMs: Long = PROGRESS_AFTER_MOVE_MS,
        private val extensionMs: Long = EXTENSION_MS,
    ) {
        /** No further trigger can act. */
        val done: Boolean get() = step == Step.DONE

        /** The 1M move request was queued. */
        @Volatile
        var moved: Boolean = false
            private set

        /** Set once a 1M PHY is observed after the move request. */
        @Volatile
        var confirmed: Boolean = false
            private set

        @Volatile
        var trigger: String? = null
            private set

        private var step = Step.WATCH
        private var movedAtMs = -1L
        private var confirmedAtMs = -1L
        private var nextReadAtMs = -1L
        private var guardCause = ""

        fun triggerOf(observation: Observation): String? {
            val now = observation.sinceOpenMs
            // The hop check fires no later than guardMs, even when hopCrawlMs is longer.
            val hopGuard = minOf(hopCrawlMs, guardMs)
            val endpointGuard = observation.hopAuthAtMs?.plus(endpointCrawlMs)
            if (observation.hopAuthAtMs == null && now >= hopGuard) {
                // Example with guardMs 1000: hopGuard is 1000, so with no hop auth the cause is
                // already setup_stall at 1000 ms.
                return if (now >= guardMs) "setup_stall" else "hop_crawl"
            }
            if (endpointGuard != null && now >= endpointGuard) return "endpoint_crawl"
            // Quiet time counts from the later of the last read and hop auth. Hop auth at 800 with
            // no reads gives no_progress at 2300 ms.
            val floor = maxOf(observation.lastProgressAtMs, observation.hopAuthAtMs ?: 0L)
            if (now - floor >= noProgressMs) return "no_progress"
            return null
        }

        /**
         * decide and onRequest share the unsynchronised step fields, so both hold this lock.
         */
        @Synchronized
        fun decide(observation: Observation): Decision {
            if (step == Step.DONE) return Decision(Action.NONE)
            // A finished link ends the watch without any action.
            if (observation.finished) {
                step = Step.DONE
                return Decision(Action.NONE)
            }
            val now = observation.sinceOpenMs
            val hopAuthAtMs = observation.hopAuthAtMs
            val housekeepingOnly = hopAuthAtMs == null
            when (step) {
                Step.WATCH -> {
                    val cause = triggerOf(observation) ?: return Decision(Action.NONE)
                    trigger = cause
                    if (observation.phy == LinkPhyView.ONE_M) {
                        // The link is already on 1M, so no move is requested. Without hop auth the
                        // watch waits for the guard, otherwise it ends.
                        guardOnly(housekeepingOnly, "not_two_m")
                        return Decision(Action.NOT_TWO_M, cause)
                    }
                    step = Step.MOVING
                    movedAtMs = now
                    // First PHY read 200 ms after the move, then one every 400 ms until confirmed
                    // or timed out.
                    nextReadAtMs = READ_FIRST_MS + now
                    return Decision(Action.REQUEST_1M, cause)
                }
                Step.MOVING -> {
                    if (observation.phy == LinkPhyView.ONE_M) {
                        step = Step.MOVED
                        confirmedAtMs = now
                        confirmed = true
                        return Decision(Action.CONFIRMED)
                    }
                    // Checked before read scheduling, so no reads are issued after confirmMs.
                    // Before guardMs, a link without hop auth just waits here.
                    if (now - movedAtMs >= confirmMs) {
                        return if (housekeepingOnly) closeAtGuard(now, "unconfirmed")
                        else unresolved("unconfirmed")
                    }
                    if (now < nextReadAtMs) return Decision(Action.NONE)
                    nextReadAtMs = READ_EVERY_MS + now
                    return Decision(Action.READ_PHY)
                }
                Step.MOVED -> {
                    // Example: confirmed at 3000 ms, last read at 3500 ms → quiet from 5000 ms.
                    val quiet = now - maxOf(
                        confirmedAtMs,
                        observation.lastProgressAtMs,
                        hopAuthAtMs ?: 0L,
                    ) >= progressAfterMoveMs
                    if (housekeepingOnly && now >= guardMs && quiet) {
                        return close("no_progress")
                    }
                    // Without hop auth the link is closed at guardMs + extensionMs even if traffic
                    // continues.
                    if (housekeepingOnly && now >= guardMs + extensionMs) return close("no_auth")
                    // After hop auth, a link that stays quiet after the move ends unresolved.
                    if (!housekeepingOnly && quiet) return unresolved("no_progress")
                    return Decision(Action.NONE)
                }
                Step.GUARD_ONLY -> {
                    // Closes with the stored cause once guardMs is reached. If hop auth arrives
                    // first, the watch ends without closing.
                    if (housekeepingOnly) return closeAtGuard(now, guardCause)
                    step = Step.DONE
                    return Decision(Action.NONE)
                }
                Step.DONE -> return Decision(Action.NONE)
            }
        }

        @Synchronized
        fun onRequest(queued: Boolean, observation: Observation): Decision = if (queued) {
            moved = true
            Decision(Action.NONE)
        } else if (observation.hopAuthAtMs == null) {
            // Without hop auth an unqueued move falls back to closing. It closes now if guardMs
            // has passed, otherwise on a later decide().
            guardOnly(true, "not_queued")
            closeAtGuard(observation.sinceOpenMs, "not_queued")
        } else {
            unresolved("not_queued")
        }

        private fun guardOnly(housekeepingOnly: Boolean, cause: String) {
            guardCause = cause
            step = if (housekeepingOnly) Step.GUARD_ONLY else Step.DONE
        }

        private fun closeAtGuard(nowMs: Long, cause: String): Decision =
            if (nowMs >= guardMs) close(cause) else Decision(Action.NONE)

        private fun close(cause: String): Decision {
            step = Step.DONE
            return Decision(Action.FALLBACK_CLOSE, cause)
        }

        private fun unresolved(cause: String): Decision {
            step = Step.DONE
            return Decision(Action.UNRESOLVED, cause)
        }

        private enum class Step { WATCH, MOVING, MOVED, GUARD_ONLY, DONE }
    }
}
