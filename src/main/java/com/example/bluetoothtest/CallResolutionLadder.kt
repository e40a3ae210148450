package com.example.bluetoothtest

import kotlin.math.abs

/**
 * Resolution ladder for the call video path.
 *
 * Holds an ordered descent list (requested first, then progressively smaller
 * rungs) and the rules that walk it: step down on a weak link or sustained
 * encoder overload; climb back one rung after a sustained window at a clearly
 * higher target.
 */
class CallResolutionLadder(
    val requested: VideoResolution,
    rungs: List<VideoResolution>,
    private val codecId: Int,
    /**
     * Pixel-bucket table (upper pixel bound to minimum start bps). `null`
     * selects the codec's built-in table.
     */
    private val limits: List<Pair<Long, Int>>? = null,
    private val downHoldMs: Long = DOWN_HOLD_MS,
    private val upHoldMs: Long = UP_HOLD_MS,
    private val upMinIntervalMs: Long = UP_MIN_INTERVAL_MS,
    private val downMinIntervalMs: Long = DOWN_MIN_INTERVAL_MS,
    /**
     * Override for the minimum start budget of a rung. If unset, the budget
     * comes from the pixel-bucket table.
     */
    private val startLimit: ((VideoResolution) -> Int)? = null,
) {
    /** Descent order: `rungs[0] == requested`, then strictly decreasing pixel buckets. */
    val rungs: List<VideoResolution> = buildRungs(requested, rungs, codecId, limits)

    /** Optional gate consulted before every climb. Deny ⇒ no climb, and the
     * healthy window restarts once the gate allows it again. */
    var climbGate: ((nowMs: Long) -> Boolean)? = null

    /** Optional gate consulted before every target-driven step down.
     * Deny ⇒ the ladder holds at the current rung. */
    var downGate: ((nowMs: Long) -> Boolean)? = null

    var current: VideoResolution = requested
        private set

    /**
     * -1 marks a closed window. Each window opens on its first qualifying tick and is cleared on
     * any rung change.
     */
    private var lowSinceMs = -1L
    private var highSinceMs = -1L
    private var overloadSinceMs = -1L
    /**
     * MIN_VALUE means climbing is not blocked until the first encoder step-down.
     */
    private var upBlockedUntilMs = Long.MIN_VALUE
    /**
     * Halved so nowMs - lastChangeMs cannot overflow and the interval checks pass before start().
     */
    private var lastChangeMs = Long.MIN_VALUE / 2

    /** No differentiated rungs (only the requested size qualifies): the
     * ladder stays inert. */
    val active: Boolean get() = rungs.size > 1

    data class Decision(val resolution: VideoResolution, val reason: String)

    /** Called once after the initial negotiation; picks the start rung. */
    fun start(targetBps: Int, nowMs: Long): Decision {
        /**
         * Unlike a climb, start may land on any rung. Overload state and the climb block are left
         * as they are.
         */
        val rung = largestRungFor(targetBps)
        current = rung
        lastChangeMs = nowMs
        lowSinceMs = -1L
        highSinceMs = -1L
        return Decision(rung, reason(if (rung == requested) "start" else "start_low_rate", targetBps, rung))
    }

    /** Called on every adaptive tick with the fresh target. */
    fun onTarget(targetBps: Int, nowMs: Long): Decision? {
        if (!active) return null
        // current is only ever assigned from rungs, so index is never -1.
        val index = rungs.indexOf(current)
        // A weak target at the smallest rung falls through to the climb checks instead of stepping
        // down.
        if (targetBps < minStart(current) && index < rungs.lastIndex) {
            highSinceMs = -1L
            if (lowSinceMs < 0L) lowSinceMs = nowMs
            if (nowMs - lowSinceMs >= downHoldMs &&
                nowMs - lastChangeMs >= downMinIntervalMs &&
                downGate?.invoke(nowMs) != false
            ) {
                // May skip several rungs at once. With the built-in tables, budgets shrink down
                // the list, so this lands below current.
                return change(largestRungFor(targetBps), "weak_link", targetBps, nowMs)
            }
            return null
        }
        lowSinceMs = -1L
        // Already at requested: there is nothing above, so the climb window stays closed.
        if (index <= 0) {
            highSinceMs = -1L
            return null
        }
        val up = rungs[index - 1]
        // Example (VP9): climbing into the 230_400-pixel bucket needs 190_000 × 1.25 = 237_500
        // bps.
        if (targetBps < minStart(up) * UP_HEADROOM || climbGate?.invoke(nowMs) == false) {
            // A low target or a denied gate resets the window: the stability
            // proof restarts from scratch.
            highSinceMs = -1L
            return null
        }
        if (highSinceMs < 0L) highSinceMs = nowMs
        // All three must clear: the held window, spacing since the last change, and any overload
        // block.
        if (nowMs - highSinceMs < upHoldMs ||
            nowMs - lastChangeMs < upMinIntervalMs ||
            nowMs < upBlockedUntilMs
        ) {
            return null
        }
        // Climbs always move exactly one rung.
        return change(up, "link_recovered", targetBps, nowMs)
    }

    /**
     * Called on every adaptive tick with the encoder-load signal: ≤ 1.0 is
     * healthy, sustained > 1.0 steps down one rung. Independent of the
     * target-bitrate rules.
     */
    fun onEncoderLoad(load: Double?, nowMs: Long): Decision? {
        // A missing load reading counts as healthy and resets the overload window.
        if (!active || load == null || load <= ENCODER_OVERLOAD) {
            overloadSinceMs = -1L
            return null
        }
        if (overloadSinceMs < 0L) overloadSinceMs = nowMs
        val index = rungs.indexOf(current)
        // Uses the companion constants, not the constructor's hold and interval values. At the
        // smallest rung the window stays open but no step is taken.
        if (nowMs - overloadSinceMs < ENCODER_HOLD_MS ||
            nowMs - lastChangeMs < DOWN_MIN_INTERVAL_MS ||
            index >= rungs.lastIndex
        ) return null
        // Overload steps exactly one rung, unlike weak_link.
        val next = rungs[index + 1]
        current = next
        lastChangeMs = nowMs
        lowSinceMs = -1L
        highSinceMs = -1L
        overloadSinceMs = -1L
        // Block climbing for a while after an overload step-down.
        upBlockedUntilMs = nowMs + ENCODER_UP_BLOCK_MS
        return Decision(
            next,
            "encoder_load(load=${"%.2f".format(load)},limitKbps=${minStart(next) / 1000})"
        )
    }

    private fun change(to: VideoResolution, why: String, targetBps: Int, nowMs: Long): Decision? {
        // Same rung: no decision, and the timers and lastChangeMs stay untouched, so an open low
        // window keeps running.
        if (to == current) return null
        current = to
        lastChangeMs = nowMs
        lowSinceMs = -1L
        highSinceMs = -1L
        return Decision(to, reason(why, targetBps, to))
    }

    private fun reason(why: String, targetBps: Int, to: VideoResolution) =
        "$why(targetKbps=${targetBps / 1000},limitKbps=${minStart(to) / 1000})"

    /**
     * Largest rung whose budget the target already covers; the smallest rung
     * when nothing fits. Never returns a rung above requested.
     */
    private fun largestRungFor(targetBps: Int): VideoResolution =
        rungs.firstOrNull { minStart(it) <= targetBps } ?: rungs.last()

    /**
     * startLimit, when set, takes precedence over the table for every rung.
     */
    private fun minStart(resolution: VideoResolution): Int =
        startLimit?.invoke(resolution) ?: minStartBps(codecId, resolution, limits)

    companion object {
        /** Relative aspect difference within which an offered size joins the ladder. */
        const val ASPECT_TOLERANCE = 0.02

        /** Smallest pixel count an offered size may have to become a rung. */
        const val FLOOR_PIXELS = 57_600L

        const val DOWN_HOLD_MS = 3_000L
        const val UP_HOLD_MS = 10_000L
        const val UP_MIN_INTERVAL_MS = 15_000L
        const val DOWN_MIN_INTERVAL_MS = 5_000L
        const val UP_HEADROOM = 1.25

        const val ENCODER_OVERLOAD = 1.0
        const val ENCODER_HOLD_MS = 3_000L
        const val ENCODER_UP_BLOCK_MS = 60_000L

        // Minimum start bitrate per pixel bucket: (upper pixel bound, bps).
        private val VP9_LIMITS = listOf(
            57_600L to 0,
            129_600L to 120_000,
            230_400L to 190_000,
            518_400L to 350_000,
            921_600L to 480_000,
            2_073_600L to 1_000_000
        )
        private val AV1_LIMITS = listOf(
            57_600L to 0,
            129_600L to 176_000,
            230_400L to 256_000,
            518_400L to 384_000,
            921_600L to 576_000,
            2_073_600L to 1_000_000
        )
        // x1.3 vs VP9.
        private val H264_LIMITS = VP9_LIMITS.map { (pixels, bps) -> pixels to (bps * 1.3).toInt() }

        // Codec ids: 3 = AV1, 4 = H264, anything else uses the VP9 table.
        private fun limits(codecId: Int, override: List<Pair<Long, Int>>? = null): List<Pair<Long, Int>> =
            override ?: when (codecId) {
                3 -> AV1_LIMITS
                4 -> H264_LIMITS
                else -> VP9_LIMITS
            }

        private fun bucket(codecId: Int, pixels: Long, override: List<Pair<Long, Int>>? = null): Int {
            // Bounds are inclusive: 640×360 = 230_400 lands at index 2. Sizes past the largest
            // bound clamp to the last bucket.
            val index = limits(codecId, override).indexOfFirst { it.first >= pixels }
            return if (index < 0) limits(codecId, override).lastIndex else index
        }

        // The product is taken as Long so large dimensions cannot overflow Int.
        fun minStartBps(codecId: Int, resolution: VideoResolution, override: List<Pair<Long, Int>>? = null): Int =
            limits(codecId, override)[bucket(codecId, resolution.width.toLong() * resolution.height, override)].second

        private fun pixels(resolution: VideoResolution) =
            resolution.width.toLong() * resolution.height

        /**
         * Descent list for [requested]: `[requested] + one rung per lower pixel
         * bucket among the offered resolutions` of the same aspect, largest
         * representative per bucket, in decreasing pixel order.
         */
        internal fun buildRungs(
            requested: VideoResolution,
            offered: List<VideoResolution>,
            codecId: Int,
            override: List<Pair<Long, Int>>? = null,
        ): List<VideoResolution> {
            val aspect = requested.width.toDouble() / requested.height
            // Sizes in the requested bucket are dropped, so every lower rung sits in a strictly
            // smaller bucket.
            val requestedBucket = bucket(codecId, pixels(requested), override)
            // Example: requested 1280×720, offered 960×540, 854×480 and 640×360 give rungs 960×540
            // then 640×360. distinctBy keeps the first, largest size per bucket.
            return listOf(requested) + offered
                .filter { abs(it.width.toDouble() / it.height - aspect) / aspect <= ASPECT_TOLERANCE }
                .filter { pixels(it) < pixels(requested) && pixels(it) >= FLOOR_PIXELS }
                .filter { bucket(codecId, pixels(it), override) < requestedBucket }
                .sortedByDescending { pixels(it) }
                .distinctBy { bucket(codecId, pixels(it), override) }
        }
    }
}
