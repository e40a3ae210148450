package com.example.bluetoothtest

/**
 * Conservative quiet-audio drop policy.
 *
 * A dropped chunk is a discontinuity, so this never drops on a single quiet
 * chunk: only after a sustained quiet run ([hangoverMs]) the chunk whose queue
 * wait marks a stall may be skipped ([Verdict.CANDIDATE]), and only when every
 * guard agrees (no recent drop, enough queue to lose, and a quiet successor so
 * the crossfade seam is silence vs silence).
 */
class QuietAudioSkipper(
    private val speechRms: Double = 600.0,
    private val hangoverMs: Long = HANGOVER_MS,
    private val minPlayedBetweenDropsMs: Long = MIN_PLAYED_BETWEEN_DROPS_MS,
    private val minQueuedMs: Long = MIN_QUEUED_MS
) {
    enum class Verdict { PLAY, PLAY_SPEECH, CANDIDATE }

    private var quietRunMs = 0L
    /** Start "ready to drop" so the first discontinuity is never blocked by pacing. */
    private var playedSinceDropMs = Long.MAX_VALUE / 2

    /**
     * @param chunkMs approximate chunk duration used for the hangover.
     * @param pendingMs queue wait of the oldest queued chunk (the chunk to play
     *        next) -- old audio means a render stall and a backlog to lose.
     * @param queuedMs total audio waiting in the queue.
     */
    fun consider(rms: Double, chunkMs: Long, pendingMs: Long, queuedMs: Long): Verdict {
        // A chunk that waited less than its own duration is not stalled, and a non-positive
        // chunkMs cannot build the hangover, so both play.
        if (chunkMs <= 0 || pendingMs < chunkMs) return Verdict.PLAY
        // The quiet run counts only chunks already played, so with 20 ms chunks six quiet ones
        // must play before a candidate.
        if (rms >= speechRms || quietRunMs < hangoverMs) return Verdict.PLAY_SPEECH
        if (playedSinceDropMs < minPlayedBetweenDropsMs) return Verdict.PLAY
        if (queuedMs < minQueuedMs) return Verdict.PLAY
        return Verdict.CANDIDATE
    }

    /** The chunk right behind the candidate must itself be quiet so the crossfade joins silence. */
    fun nextAllowsDrop(nextRms: Double): Boolean = nextRms < speechRms

    /** Feed every chunk that actually plays. */
    fun onPlayed(rms: Double, chunkMs: Long) {
        // Any loud chunk resets the quiet run; dropped chunks never reach here, so they never
        // extend it.
        quietRunMs = if (rms < speechRms) quietRunMs + chunkMs else 0
        // The initial Long.MAX_VALUE / 2 leaves headroom so this sum does not overflow.
        playedSinceDropMs += chunkMs
    }

    fun onDropped() {
        // The quiet run is kept, so another candidate may follow once 60 ms of audio has played.
        playedSinceDropMs = 0
    }

    companion object {
        /** Quiet history required before a stall-late chunk may be skipped. */
        const val HANGOVER_MS = 120L
        /** Played audio required between two drops. */
        const val MIN_PLAYED_BETWEEN_DROPS_MS = 60L
        /** Only spend quiet audio on a real backlog. */
        const val MIN_QUEUED_MS = 100L
        /** Short crossfade (quiet<->quiet) so the discontinuity is a soft seam. */
        const val CROSSFADE_MS = 5
        /** Max wait for the chunk after the candidate. */
        const val LOOKAHEAD_WAIT_MS = 40L
    }
}
