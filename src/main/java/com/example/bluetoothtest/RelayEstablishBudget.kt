package com.example.bluetoothtest

import java.util.concurrent.ThreadLocalRandom

/**
 * Bounded, jittered re-establishment budget for relay children.
 *
 * Classes:
 * - [Kind.FAST_ESTABLISHMENT]: `ESTABLISHMENT_STATUSES` + a fast establishment duration
 *   per [ConnectDurationClass.isFastEstablishment].
 * - [Kind.TARGET_ABSENT]: `ESTABLISHMENT_STATUSES` + duration in [4.5 s, 6.5 s]; at most
 *   ONE such retry per budget.
 * - [Kind.OTHER]: every other failure — no retry.
 *
 * Budget: per-attempt delay jittered in [300, 900) ms; a retry is only granted while
 * elapsed + delay + expected attempt duration (at least 600 ms) stays within [budgetMs].
 */
class RelayEstablishBudget(
    private val startedAtMs: Long,
    private val budgetMs: Long = BUDGET_MS,
    private val randomBelow: (Long) -> Long = { bound ->
        ThreadLocalRandom.current().nextLong(bound)
    },
) {
    enum class Kind { FAST_ESTABLISHMENT, TARGET_ABSENT, OTHER }

    data class Decision(
        val kind: Kind,
        /** Backoff before the next attempt; null = fail now. */
        val retryAfterMs: Long?,
        val attempt: Int,
        val elapsedMs: Long,
    )

    var attemptCount: Int = 0
        private set
    private var absentRetries: Int = 0

    /** Record one failed attempt and decide whether to retry. */
    fun onFailure(message: String?, durationMs: Long, nowMs: Long): Decision {
        // Counts every failure, including the one that ends the budget, so `attempt` in the
        // decision is the 1-based number of the attempt that just failed.
        attemptCount += 1
        // Clamped so that a `nowMs` earlier than `startedAtMs` reads as zero elapsed rather than a
        // negative value that would loosen the budget check.
        val elapsed = (nowMs - startedAtMs).coerceAtLeast(0)
        val kind = classify(message, durationMs)
        if (kind == Kind.OTHER) {
            return Decision(kind, retryAfterMs = null, attempt = attemptCount, elapsedMs = elapsed)
        }
        // Only one target-absent retry is granted per budget. The counter rises only when a retry
        // is actually granted, so an absent failure turned down by the time check does not use it
        // up.
        if (kind == Kind.TARGET_ABSENT && absentRetries >= MAX_ABSENT_RETRIES) {
            return Decision(kind, retryAfterMs = null, attempt = attemptCount, elapsedMs = elapsed)
        }

        // `randomBelow(600)` returns a value in [0, 600), so the delay falls in [300, 900). The
        // bound passed is always positive.
        val delay = MIN_DELAY_MS + randomBelow(MAX_DELAY_MS - MIN_DELAY_MS)
        // Example: elapsed 10_000, delay 900 and duration 1_200 sum to 12_100, which is over
        // 12_000, so no retry. A 200 ms failure is still costed as 600.
        val expectedAttemptMs = durationMs.coerceAtLeast(EXPECTED_FAST_ATTEMPT_MS)
        if (elapsed + delay + expectedAttemptMs > budgetMs) {
            return Decision(kind, retryAfterMs = null, attempt = attemptCount, elapsedMs = elapsed)
        }

        // Incremented only after the time check passes, so the cap counts granted retries rather
        // than attempts.
        if (kind == Kind.TARGET_ABSENT) absentRetries += 1
        return Decision(kind, retryAfterMs = delay, attempt = attemptCount, elapsedMs = elapsed)
    }

    companion object {
        const val BUDGET_MS: Long = 12_000
        const val FAST_MAX_MS: Long = 1_500
        const val ABSENT_MIN_MS: Long = 4_500
        const val ABSENT_MAX_MS: Long = 6_500
        const val MAX_ABSENT_RETRIES: Int = 1
        const val MIN_DELAY_MS: Long = 300
        const val MAX_DELAY_MS: Long = 900
        const val EXPECTED_FAST_ATTEMPT_MS: Long = 600

        /** Message prefixes of connect-stage failures; only these may enter the budget. */
        private val CONNECT_STAGE_PREFIXES: List<String> = listOf(
            "GATT video connection failed (status ",
            "GATT video receiver disconnected (status ",
            "BLE control connection failed (status ",
        )

        fun classify(message: String?, durationMs: Long): Kind {
            val status = leSetupStatus(message) ?: return Kind.OTHER
            // A status outside the establishment set never enters the budget.
            if (status !in ConnectDurationClass.ESTABLISHMENT_STATUSES) {
                return Kind.OTHER
            }
            // A status in the establishment set is not enough on its own; the message must also
            // begin with a connect-stage prefix.
            if (message == null || CONNECT_STAGE_PREFIXES.none { message.startsWith(it) }) {
                return Kind.OTHER
            }
            if (ConnectDurationClass.isFastEstablishment(status, durationMs)) {
                return Kind.FAST_ESTABLISHMENT
            }
            // Both ends are inclusive, so 4_500 and 6_500 count as target absent and 6_501 does
            // not.
            return if (durationMs in ABSENT_MIN_MS..ABSENT_MAX_MS) Kind.TARGET_ABSENT else Kind.OTHER
        }

        /** Benchmark line for one relay child connect outcome. */
        fun logLine(
            link: String,
            attempt: Int,
            durationMs: Long,
            message: String?,
            decision: Decision?,
            elapsedMs: Long,
        ): String {
            val status = leSetupStatus(message)
            // A null message logs "ok" even when a decision is passed. An OTHER decision without a
            // retry logs as "legacy", not "exhausted".
            val result = when {
                message == null -> "ok"
                decision?.retryAfterMs != null -> "retry"
                decision != null && decision.kind != Kind.OTHER -> "exhausted"
                else -> "legacy"
            }
            val kind = decision?.kind?.name?.lowercase() ?: "none"
            return "BENCHMARK relay_child_connect: link=$link | attempt=$attempt | " +
                "durationMs=$durationMs | status=${status ?: "none"} | kind=$kind | " +
                "result=$result | delayMs=${decision?.retryAfterMs ?: 0} | " +
                "elapsedMs=$elapsedMs | budgetMs=$BUDGET_MS"
        }
    }
}
