/*
 * Decides, for one link's connect loop, whether each failed attempt is dialled again and after
 * what delay, or given up. onFailure tries its rules in a fixed order: the outer relay
 * establishment budget when one is kept, then the unified rule when the config selects it, then
 * the per-link fast dials, and last the ordinary rule built on leSetupRetryAllowed. Each path
 * returns a Decision that carries the log lines gathered on the way. The counters attempt and
 * extendedRetries change across calls, so one instance serves one loop and expects its failures in
 * order.
 */
package com.example.bluetoothtest

import java.io.IOException
import java.util.concurrent.ThreadLocalRandom

/**
 * The connect retry loop's state and rules for one link: it counts the attempts,
 * asks the retry rules what a failure allows, and returns the decision together
 * with the lines to log.
 */
class ConnectAttempts(
    private val link: Link,
    private val config: ConnectRetryConfig,
    private val deadline: SetupDeadline?,
    /** Millis at the first attempt. Every elapsed figure is measured from here. */
    private val startedMs: Long,
    establishBudget: Boolean,
    /** The tail of the peer address, logged with every line. */
    private val peerTail: String,
    private val randomBelow: (Long) -> Long = { bound -> ThreadLocalRandom.current().nextLong(bound) },
) {
    /** The link being connected and its retry figures. */
    enum class Link(
        val notice: String,
        val budgetLabel: String,
        val maxAttempts: Int,
        val retryDelayMs: Long,
        val attemptTimeoutMs: Long,
    ) {
        /**
         * Under the ordinary rule the figure handed to leSetupRetryAllowed is retryDelayMs +
         * attemptTimeoutMs: 12_500 ms here and 6_500 ms for BLE_CONTROL.
         */
        GATT_VIDEO("GATT video", "gatt", 2, 500L, 12_000L),
        BLE_CONTROL("BLE control", "coc-control", 3, 500L, 6_000L),
    }

    // The budget exists only when establishBudget is set, and it draws on the same randomBelow
    // source as the unified and control-link delays.
    private val relayBudget = if (establishBudget) RelayEstablishBudget(startedMs, randomBelow = randomBelow) else null
    // Worked out once from the start time and the deadline. Both attemptTimeoutMs and unified
    // measure against this fixed end.
    private val unifiedEndMs = UnifiedConnectRule.endMs(startedMs, deadline)

    // The number of the attempt now under way, counted from 1. countPoolRetry, dial and an allowed
    // ordinary retry raise it, and nothing lowers it.
    var attempt = 1
        private set
    // Counts allowed ordinary retries whose message carried a setup status other than 133. It is
    // fed back into every leSetupRetryAllowed call.
    private var extendedRetries = 0

    /** The caller's GATT pool spent an attempt on its own wait; counted here. */
    fun countPoolRetry() {
        // Once raised here, the pool's wait counts in the attempt number that every later retry
        // rule is given.
        attempt += 1
    }

    /** The duration class of a failed attempt; null when the message carries no setup status. */
    fun classify(message: String?, attemptElapsedMs: Long): ConnectDurationClass? =
        leSetupStatus(message)?.let {
            // The link's own attempt timeout serves as the deadline. For BLE_CONTROL (6_000 ms), a
            // death between 5_000 and 7_500 ms counts as OWN_DEADLINE, and status 62 at 900 ms
            // counts as FAST_ESTABLISH_FAILURE.
            ConnectDurationClass.classify(it, attemptElapsedMs, link.attemptTimeoutMs)
        }

    /** Under the unified rule the attempt timeout is clipped to the budget end. */
    fun attemptTimeoutMs(nowMs: Long): Long = if (config.unified) {
        // The clipping is left to UnifiedConnectRule, using nowMs against the budget end fixed at
        // construction.
        UnifiedConnectRule.clipMs(link.attemptTimeoutMs, unifiedEndMs, nowMs)
    } else {
        // Without the unified rule nowMs plays no part, and the link's fixed timeout is returned.
        link.attemptTimeoutMs
    }

    /** The connect phase length under the unified rule; none otherwise. */
    fun connectPhaseMs(): Long? = if (config.unified) 5_500L else null

    /** The budget line for a successful attempt; nothing when no budget is kept. */
    fun successLines(attemptStartedMs: Long, nowMs: Long): List<String> =
        if (relayBudget == null) {
            emptyList()
        } else {
            // A success line has a null message and a null decision, which sets it apart from the
            // failure lines that onFailure writes.
            listOf(
                RelayEstablishBudget.logLine(
                    link.budgetLabel,
                    attempt,
                    durationMs = nowMs - attemptStartedMs,
                    message = null,
                    decision = null,
                    elapsedMs = nowMs - startedMs,
                )
            )
        }

    /**
     * @param attemptStartedMs when this attempt's phase began; with [nowMs] it gives
     * the failed attempt's own elapsed time.
     */
    fun onFailure(
        error: IOException,
        failureClass: ConnectDurationClass?,
        attemptStartedMs: Long,
        nowMs: Long,
        classifiedRetryable: Boolean,
        linkReached: Boolean,
    ): Decision {
        // Sized for the usual one or two lines. The GATT path can add a budget line, a stall Stop
        // line and a fast-dial line, and the list grows to hold them.
        val lines = ArrayList<String>(2)

        // The outer establishment budget decides first: any kind but OTHER either
        // redials in place or gives up.
        relayBudget?.let { budget ->
            val decision = budget.onFailure(error.message, nowMs - attemptStartedMs, nowMs)
            // The budget line is added before the decision is acted on, so it is still logged when
            // control falls through to the later rules.
            lines += RelayEstablishBudget.logLine(
                link = link.budgetLabel,
                attempt = attempt,
                durationMs = nowMs - attemptStartedMs,
                message = error.message,
                decision = decision,
                elapsedMs = nowMs - startedMs,
            )
            // OTHER hands the failure on to the rules below. Any other kind ends here: a
            // retryAfterMs means a redial, and its absence means giving up.
            if (decision.kind != RelayEstablishBudget.Kind.OTHER) {
                decision.retryAfterMs?.let {
                    return dial(it, error, "retrying in place", lines)
                }
                // The attempt count and elapsed time come from the budget's decision, not from
                // this class's counters.
                return Decision.GiveUp(
                    EstablishmentBudgetExhausted(
                        message = error.message,
                        attempts = decision.attempt,
                        elapsedMs = decision.elapsedMs,
                        cause = error,
                    ),
                    lines,
                )
            }
        }

        // When the unified rule is on, it replaces the per-link fast dials and the ordinary rule
        // completely.
        if (config.unified) {
            return unified(error, failureClass, nowMs, classifiedRetryable, linkReached, lines)
        }

        // Per-link fast dials, tried before the ordinary rule.
        when (link) {
            // The stall check runs before the fast dial. A stall Stop only logs and falls through,
            // while a fast-dial Stop ends the loop.
            Link.GATT_VIDEO -> {
                // The stall retry, only when the deadline asks for it.
                val stallDeadline =
                    deadline?.takeIf { it.extraDials == SetupDeadline.ExtraDials.STALL_RETRY }?.atMs
                // When there is no deadline, or it asks for another kind of extra dial,
                // StallRetryDials is given a null deadline.
                when (
                    val verdict =
                        StallRetryDials.next(failureClass, attempt, nowMs, stallDeadline)
                ) {
                    is StallRetryDials.Verdict.Dial -> {
                        lines +=
                            "BENCHMARK stall_retry_dial: peer=...$peerTail | " +
                            "failedAttempt=$attempt | maxAttempts=4 | " +
                            "delayMs=${verdict.delayMs} | remainingMs=${verdict.remainingMs}"
                        // dial raises attempt before it returns.
                        return dial(verdict.delayMs, error, "retrying", lines)
                    }

                    // Logs action=ordinary_rule and carries on, first to the fast-dial check and
                    // then to the ordinary rule.
                    StallRetryDials.Verdict.Stop ->
                        lines +=
                            "BENCHMARK stall_retry_dial: peer=...$peerTail | " +
                            "failedAttempt=$attempt | maxAttempts=4 | action=ordinary_rule"

                    StallRetryDials.Verdict.NotApplicable -> Unit
                }
                // The fast dial, only when the deadline asks for it.
                val fastScope =
                    deadline?.takeIf { it.extraDials == SetupDeadline.ExtraDials.FAST_FIRST_DIAL }
                // When the deadline does not ask for the fast first dial, fastScope is null, so
                // both deadlineMs and jitterMs arrive as null.
                when (
                    val verdict =
                        FastEstablishDials.next(
                            failureClass = failureClass,
                            attemptsUsed = attempt,
                            nowMs = nowMs,
                            deadlineMs = fastScope?.atMs,
                            jitterMs = fastScope?.jitterMs(),
                        )
                ) {
                    is FastEstablishDials.Verdict.Dial -> {
                        lines +=
                            "BENCHMARK fast_0x3e_dial: peer=...$peerTail | " +
                            "failedAttempt=$attempt | maxAttempts=4 | " +
                            "delayMs=${verdict.delayMs} | remainingMs=${verdict.remainingMs}"
                        return dial(verdict.delayMs, error, "retrying", lines)
                    }

                    FastEstablishDials.Verdict.Stop -> {
                        lines +=
                            "BENCHMARK fast_0x3e_dial: peer=...$peerTail | " +
                            "failedAttempt=$attempt | maxAttempts=4 | action=give_up"
                        // The failure is passed through carryLinkReached, so the caller gets it
                        // with the linkReached flag applied.
                        return Decision.GiveUp(carryLinkReached(error, linkReached), lines)
                    }

                    FastEstablishDials.Verdict.NotApplicable -> Unit
                }
            }

            // The random lambda maps (lo, hi) to lo + randomBelow(hi - lo). With the default
            // source, lo 200 and hi 400 give 200..399. Elapsed time here is measured from the
            // loop's start, not from the attempt's start.
            Link.BLE_CONTROL -> {
                // Fast redial for the control link.
                FastFailRedial
                    .nextDelayMs(
                        enabled = config.fastFailRedialControl,
                        failureClass = failureClass,
                        elapsedMs = nowMs - startedMs,
                        outerRemainingMs = deadline?.ordinaryRemainingMs(nowMs),
                        random = { lo, hi -> lo + randomBelow(hi - lo) },
                    )?.let { delayMs ->
                        lines +=
                            FastFailRedial.line(
                                link = "ble-control",
                                peerTail = peerTail,
                                attempt = attempt,
                                delayMs = delayMs,
                                elapsedMs = nowMs - startedMs,
                            )
                        return dial(delayMs, error, "retrying connection", lines)
                    }
            }
        }

        // This stays null unless the retry is allowed and FastFirstRedial offers a delay. A null
        // falls back to retryDelayMs when the Decision is built.
        var perAttemptDelayMs: Long? = null
        val allowed =
            leSetupRetryAllowed(
                error.message,
                attempt,
                link.maxAttempts,
                classifiedRetryable,
                extendedRetries,
                link.retryDelayMs + link.attemptTimeoutMs,
                deadline?.ordinaryRemainingMs(nowMs),
            )
        if (allowed) {
            val status = leSetupStatus(error.message)
            // This is the failed attempt's own duration, unlike the loop-wide elapsed time used in
            // the control-link branch.
            val elapsedMs = nowMs - attemptStartedMs
            perAttemptDelayMs =
                FastFirstRedial.delayMs(
                    enabled = config.fastFirstRedial,
                    attempt = attempt,
                    status = status,
                    attemptElapsedMs = elapsedMs,
                )
        }
        // A line is logged only when a delay other than the ordinary one was chosen. It records
        // both delays for comparison.
        perAttemptDelayMs?.let { delayMs ->
            lines +=
                FastFirstRedial.line(
                    link = link.budgetLabel,
                    peerTail = peerTail,
                    attemptElapsedMs = nowMs - attemptStartedMs,
                    delayMs = delayMs,
                    ordinaryDelayMs = link.retryDelayMs,
                )
        }
        // For example, with no FastFirstRedial delay, GATT_VIDEO dials again after its 500 ms.
        return ordinary(allowed, error, linkReached, lines, delayMs = perAttemptDelayMs ?: link.retryDelayMs)
    }

    private fun unified(
        error: IOException,
        failureClass: ConnectDurationClass?,
        nowMs: Long,
        classifiedRetryable: Boolean,
        linkReached: Boolean,
        lines: MutableList<String>,
    ): Decision {
        // The remaining time is not clamped. Once the end has passed it is negative and fails the
        // room check below.
        val remainingMs = unifiedEndMs - nowMs
        val elapsedMs = nowMs - startedMs
        // Only a fast establishment failure can take the dial branch. Every other class, including
        // null, goes to leSetupRetryAllowed.
        if (failureClass == ConnectDurationClass.FAST_ESTABLISH_FAILURE) {
            // With the default source, randomBelow(501) yields 0..500 before FastEstablishDials
            // turns it into a delay.
            val delayMs = FastEstablishDials.delayMs(randomBelow(501L))
            // A dial with no room left to finish is not made.
            if (delayMs + 600L <= remainingMs) {
                lines +=
                    UnifiedConnectRule.line(
                        link.budgetLabel,
                        peerTail,
                        attempt,
                        failureClass,
                        "dial",
                        delayMs,
                        elapsedMs,
                        remainingMs,
                    )
                return dial(delayMs, error, "retrying", lines)
            }
            lines +=
                UnifiedConnectRule.line(
                    link.budgetLabel,
                    peerTail,
                    attempt,
                    failureClass,
                    "give_up",
                    0L,
                    elapsedMs,
                    remainingMs,
                )
            return Decision.GiveUp(carryLinkReached(error, linkReached), lines)
        }
        // Here the figure is retryDelayMs + 600 rather than the attempt timeout, checked against
        // the unified remaining time.
        val allowed =
            leSetupRetryAllowed(
                error.message,
                attempt,
                link.maxAttempts,
                classifiedRetryable,
                extendedRetries,
                link.retryDelayMs + 600L,
                remainingMs,
            )
        lines +=
            UnifiedConnectRule.line(
                link.budgetLabel,
                peerTail,
                attempt,
                failureClass,
                if (allowed) "ordinary" else "give_up",
                if (allowed) link.retryDelayMs else 0L,
                elapsedMs,
                remainingMs,
            )
        // ordinary falls back to its default retryDelayMs, which is the same delay logged just
        // above.
        return ordinary(allowed, error, linkReached, lines)
    }

    private fun ordinary(
        allowed: Boolean,
        error: IOException,
        linkReached: Boolean,
        lines: List<String>,
        delayMs: Long = link.retryDelayMs,
    ): Decision {
        // When the retry is refused, attempt and extendedRetries are left unchanged.
        if (!allowed) return Decision.GiveUp(carryLinkReached(error, linkReached), lines)
        // A setup status other than 133 spends the ordinary extension.
        val reached = leSetupStatus(error.message).let { it != null && it != 133 }
        // A message with no setup status does not count either.
        if (reached) extendedRetries += 1
        val notice =
            when {
                // This needs an exact match of the whole message. Any other control-link failure
                // goes through leSetupRetryNotice.
                link == Link.BLE_CONTROL && error.message == "Timed out reading the receiver's BLE video channel" ->
                    "BLE control did not respond; retrying connection"

                link == Link.BLE_CONTROL -> leSetupRetryNotice(link.notice, error.message, "retrying connection")
                else -> leSetupRetryNotice(link.notice, error.message, "retrying once")
            }
        // Raised only on the allowed path, after the extension has been counted.
        attempt += 1
        return Decision.Dial(delayMs, notice, lines)
    }

    private fun dial(
        delayMs: Long,
        error: IOException,
        retrying: String,
        lines: List<String>,
    ): Decision {
        // Shared by every retry path other than the ordinary rule. It never touches
        // extendedRetries.
        attempt += 1
        return Decision.Dial(delayMs, leSetupRetryNotice(link.notice, error.message, retrying), lines)
    }

    // Both variants carry lines, so the caller can log them whatever the outcome.
    sealed interface Decision {
        val lines: List<String>

        /** Connect again after [delayMs]; [notice] describes the retry. */
        data class Dial(
            val delayMs: Long,
            val notice: String,
            override val lines: List<String>,
        ) : Decision

        /**
         * The error is either the failure as passed through carryLinkReached or, from the budget
         * path, an EstablishmentBudgetExhausted that wraps it.
         */
        data class GiveUp(
            val error: IOException,
            override val lines: List<String>,
        ) : Decision
    }
}
