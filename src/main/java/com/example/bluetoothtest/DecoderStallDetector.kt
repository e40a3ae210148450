package com.example.bluetoothtest

/**
 * Pure stall detector. Owns the timing policy; the caller feeds
 * monotonic `nanoTime` plus a few facts read from the live decoder
 * (`suspended`, `framesWaiting`, `inputBufferHeld`). No decoder types
 * and no `Thread.sleep` live here, so it can be driven with synthetic time.
 *
 * ## Variant A — no-output stall (input open)
 * "Unanswered inputs" = frames queued whose outputs we have not seen;
 * once there are [minInputs] (see [DecoderWatchdogLimits.stallInputs])
 * unanswered and no output has come for [minMs] of wall time, the
 * decoder has stopped answering.
 * Time matters, not just count: while the backlog is still being
 * consumed, outputs keep arriving and this stays quiet.
 *
 * ## Variant B — no-input-buffer stall (input starvation)
 * No input buffer has been offered for [starvationMs] while the
 * decoder is not suspended and a parsed frame is waiting the whole time
 * (this is independent of [onInputQueued]/[onOutput] counting).
 * The buffer-offer clock is held at "now" whenever no frame is waiting
 * or a buffer is held — a quiet stream (no access units to offer) is
 * not starvation.
 *
 * Variant B takes precedence over variant A: it answers *why* there are
 * unanswered inputs at all (we cannot feed more).
 */
class DecoderStallDetector(
    fps: Int,
    private val minInputs: Int = DecoderWatchdogLimits.stallInputs(fps),
    private val minMs: Long = DecoderWatchdogLimits.STALL_MIN_MS,
    private val starvationMs: Long = DecoderWatchdogLimits.INPUT_STARVATION_MS,
) {
    private var unanswered = 0
    private var sinceNs = 0L
    private var lastInputBufferNs = 0L

    /** Recovery-epoch reset — nothing is unanswered after a fresh
     *  decoder, so the stall clocks restart. */
    fun reset(nowNs: Long) {
        unanswered = 0
        sinceNs = nowNs
        lastInputBufferNs = nowNs
    }

    /** A frame entered the decoder. */
    fun onInputQueued(nowNs: Long) {
        // Only the first unanswered input starts the clock, so ageMs measures how long the oldest
        // unanswered frame has waited, not the newest.
        if (unanswered == 0) sinceNs = nowNs
        unanswered++
    }

    /** An output buffer came back — the decoder is demonstrably alive. */
    fun onOutput(nowNs: Long) {
        // Any output clears the whole backlog, so a new stall needs minInputs fresh inputs after
        // it.
        unanswered = 0
        sinceNs = nowNs
    }

    /** An input buffer was offered — restarts the starvation clock. */
    fun onInputBufferOffered(nowNs: Long) {
        lastInputBufferNs = nowNs
    }

    /**
     * @param suspended the decoder is being rebuilt; a momentary empty
     *   output queue is not a stall.
     * @param framesWaiting the feed loop has a parsed frame it cannot
     *   feed yet.
     * @param inputBufferHeld a buffer was already dequeued and is
     *   awaiting its queue.
     */
    fun check(nowNs: Long, suspended: Boolean, framesWaiting: Boolean, inputBufferHeld: Boolean): DecoderStall? {
        if (suspended) {
            // Both clocks are pinned to now while suspended, so neither variant can fire until its
            // full window has passed after the rebuild ends.
            sinceNs = nowNs
            lastInputBufferNs = nowNs
            return null
        }
        // The starvation clock only runs while a frame waits and no buffer is in hand; a quiet
        // stream or a held buffer is not starvation.
        if (!framesWaiting || inputBufferHeld) lastInputBufferNs = nowNs
        val starvedForMs = (nowNs - lastInputBufferNs) / 1_000_000L
        // Checked before NO_OUTPUT so starvation wins when both hold.
        if (framesWaiting && !inputBufferHeld && starvedForMs >= starvationMs) {
            return DecoderStall(DecoderStallKind.NO_INPUT_BUFFER, unanswered, starvedForMs)
        }
        val ageMs = (nowNs - sinceNs) / 1_000_000L
        // Both thresholds must hold: at 30 fps minInputs is 60, so 60 unanswered frames and 1500
        // ms since the first of them.
        if (unanswered >= minInputs && ageMs >= minMs) {
            return DecoderStall(DecoderStallKind.NO_OUTPUT, unanswered, ageMs)
        }
        return null
    }
}
