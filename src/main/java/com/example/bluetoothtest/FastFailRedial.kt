package com.example.bluetoothtest

import kotlin.random.Random

/**
 * Redial delay after a fast establishment failure, kept within an overall budget and, when given,
 * the caller's outer remaining time, each leaving room for one more connect.
 */
object FastFailRedial {
    const val MIN_DELAY_MS = FastEstablishDials.BASE_SPACING_MS
    /**
     * Deriving these from FastEstablishDials keeps them equal to its clamp bounds.
     */
    const val MAX_DELAY_MS = MIN_DELAY_MS + FastEstablishDials.JITTER_MS
    const val BUDGET_MS = 11_000L
    const val CONNECT_ROOM_MS = 600L

    fun nextDelayMs(
        enabled: Boolean,
        failureClass: ConnectDurationClass?,
        elapsedMs: Long,
        outerRemainingMs: Long?,
        random: (Long, Long) -> Long = { lo, hi -> Random.nextLong(lo, hi) },
    ): Long? {
        if (!enabled || failureClass != ConnectDurationClass.FAST_ESTABLISH_FAILURE) return null
        // Jitter is drawn from [0, JITTER_MS].
        val jitter = random(0L, FastEstablishDials.JITTER_MS + 1L)
        val delayMs = FastEstablishDials.delayMs(jitter)
        // For example, 10,000 elapsed + 500 delay + 600 room = 11,100 > 11,000, so no redial.
        if (elapsedMs + delayMs + CONNECT_ROOM_MS > BUDGET_MS) return null
        // The outer limit applies only when given, and it also leaves 600 ms for the connect.
        if (outerRemainingMs != null && delayMs + CONNECT_ROOM_MS > outerRemainingMs) return null
        return delayMs
    }

    fun line(link: String, peerTail: String, attempt: Int, delayMs: Long, elapsedMs: Long): String =
        "BENCHMARK fast_fail_redial: link=$link | peer=...$peerTail | failedAttempt=$attempt | delayMs=$delayMs | elapsedMs=$elapsedMs | budgetMs=$BUDGET_MS"
}
