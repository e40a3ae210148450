package com.example.bluetoothtest

import android.os.SystemClock

/**
 * One setup GATT attempt's time budget: two independently armed windows.
 *
 *  - [atMs] is the lost-ACL budget.
 *  - [ordinaryAtMs] is the ordinary-connect budget. It defaults to [atMs];
 *    [narrowed] replaces it. `null` = no ordinary window armed for this
 *    attempt (stall retry).
 *
 * [extraDials] marks which extra redials the attempt carries.
 *
 * [jitterMs] is the per-attempt jitter hook: by default a random draw of
 * 0..500 ms. Tests inject a fixed value.
 */
class SetupDeadline(
    val atMs: Long,
    val ordinaryAtMs: Long? = atMs,
    val extraDials: ExtraDials = ExtraDials.NONE,
    private val jitter: () -> Long = { (Math.random() * 501).toLong() },
) {
    /** Extra redials an attempt carries. */
    enum class ExtraDials { NONE, STALL_RETRY, FAST_FIRST_DIAL }

    /** The earlier of the two windows. */
    val endMs: Long get() = minOf(atMs, ordinaryAtMs ?: atMs)

    // This measures only the lost-ACL window and ignores ordinaryAtMs. It goes negative once past
    // atMs and is not clamped.
    fun remainingMs(nowMs: Long = SystemClock.elapsedRealtime()): Long = atMs - nowMs

    /** `null` when no ordinary window is armed. */
    fun ordinaryRemainingMs(nowMs: Long = SystemClock.elapsedRealtime()): Long? =
        ordinaryAtMs?.let { it - nowMs }

    // The default draws anew on each call and yields 0..500 inclusive, because the product stays
    // below 501 before truncation.
    fun jitterMs(): Long = jitter()

    /** Same lost-ACL budget, new ordinary budget. */
    fun narrowed(narrowAtMs: Long): SetupDeadline =
        SetupDeadline(atMs, narrowAtMs, extraDials, jitter)

    // The jitter hook is left out, so two deadlines with equal windows print the same.
    override fun toString(): String =
        "SetupDeadline(atMs=$atMs, ordinaryAtMs=$ordinaryAtMs, extra=$extraDials)"

    companion object {
        /**
         * The first dial's deadline: armed only when it bounds the ordinary
         * connect or fast dials apply; `null` otherwise.
         */
        fun forFirstDial(
            earlyLossDeadlineMs: Long,
            boundsOrdinary: Boolean,
            fastDials: Boolean,
        ): SetupDeadline? = when {
            // Example: boundsOrdinary false, fastDials true gives atMs = earlyLossDeadlineMs, no
            // ordinary window, and FAST_FIRST_DIAL. With both false, there is no deadline at all.
            boundsOrdinary || fastDials -> SetupDeadline(
                atMs = earlyLossDeadlineMs,
                ordinaryAtMs = earlyLossDeadlineMs.takeIf { boundsOrdinary },
                extraDials = if (fastDials) ExtraDials.FAST_FIRST_DIAL else ExtraDials.NONE,
            )
            else -> null
        }

        /** Deadline for the stall retry: no ordinary window, one stall-retry extra. */
        fun forStallRetry(atMs: Long): SetupDeadline =
            SetupDeadline(atMs, ordinaryAtMs = null, extraDials = ExtraDials.STALL_RETRY)
    }
}
