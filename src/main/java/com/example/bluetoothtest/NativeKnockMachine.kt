/*
 * Runs a knock handshake: it schedules knock sends at fixed offsets from the start time, accepts
 * only an answer whose nonce matches, and then asks for a data path on the answered port. Callers
 * call begin() first, then pass in send results, answers and clock ticks, and perform the Action
 * each call returns. Any failure, or a call to finished(), moves the machine to DONE, after which
 * every event handler returns None.
 */
package com.example.bluetoothtest

class NativeKnockMachine(
    val nonce: ByteArray,
    private val startedAtMs: Long,
    private val sendAtMs: LongArray = SEND_AT_MS,
    private val noAnswerMs: Long = NO_ANSWER_MS,
    private val attemptMs: Long = 25_000L,
) {
    sealed interface Action {
        data class SendKnock(val attempt: Int) : Action
        data class RequestDataPath(val port: Int) : Action
        data class Fail(val reason: String) : Action
        object None : Action
    }

    private enum class State { KNOCKING, PATH, DONE }

    private var state = State.KNOCKING
    private var sends = 0
    private var failedSends = 0
    private var lastSendAtMs = startedAtMs

    var ignoredAnswers = 0
        private set

    fun begin(): Action {
        sends = 1
        lastSendAtMs = startedAtMs
        return Action.SendKnock(sends)
    }

    fun onSendResult(ok: Boolean): Action {
        if (ok || state != State.KNOCKING) return Action.None
        failedSends += 1
        // Failures are counted across all sends, not just consecutive ones. With the default four
        // offsets, the fourth failed send yields Fail("send_failed").
        return if (failedSends >= sendAtMs.size) fail("send_failed") else Action.None
    }

    fun onAnswer(answerNonce: ByteArray, port: Int): Action {
        if (state != State.KNOCKING) return Action.None
        if (!answerNonce.contentEquals(nonce)) {
            ignoredAnswers += 1
            return Action.None
        }
        // A matching answer with an out-of-range port ends the machine instead of being ignored.
        if (port !in 1..65535) return fail("bad_port")
        state = State.PATH
        return Action.RequestDataPath(port)
    }

    fun onTick(nowMs: Long): Action {
        if (state == State.DONE) return Action.None
        // This check runs before the state check, so the overall timeout also fires while waiting
        // in PATH; with the defaults, a tick 25,000 ms after start fails.
        if (nowMs - startedAtMs >= attemptMs) return fail("attempt_timeout")
        if (state != State.KNOCKING) return Action.None
        if (nowMs - startedAtMs >= noAnswerMs) return fail("no_answer")
        // sends is both the count of knocks so far and the index of the next offset. After begin()
        // it is 1, so a tick at 1,500 ms passes sendAtMs[1] = 1,000 and yields SendKnock(2). At
        // most one knock goes out per tick, even if several offsets have passed.
        if (sends < sendAtMs.size && nowMs - startedAtMs >= sendAtMs[sends]) {
            sends += 1
            lastSendAtMs = nowMs
            return Action.SendKnock(sends)
        }
        return Action.None
    }

    fun finished() {
        state = State.DONE
    }

    private fun fail(reason: String): Action {
        state = State.DONE
        return Action.Fail(reason)
    }

    companion object {
        const val NO_ANSWER_MS: Long = 8_000L
        val SEND_AT_MS: LongArray = longArrayOf(0L, 1_000L, 2_000L, 4_000L)
    }
}
