package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

/**
 * Maps encoder output back to the source time it was given, using queued input PTS values.
 * Without history the observed output time is returned.
 */
class SourcePtsQueue(private val capacity: Int = MAX_PENDING) {

    private val pending = ArrayDeque<Long>()

    /** Record one fed input, dropping the oldest slots past [capacity]. */
    fun onInput(ptsUs: Long) {
        pending.addLast(ptsUs)
        // Bounds memory when outputs stop arriving, and drops the oldest inputs first.
        while (pending.size > capacity) pending.removeFirst()
    }

    /**
     * The source time an output corresponds to: inputs older than the output (beyond the tolerance)
     * are skipped while the next queued input is still not later than the output (within the
     * tolerance); the first remaining input is then taken. With no history the output PTS is returned.
     */
    fun onOutput(codecPtsUs: Long): Long {
        // At least one input always remains for the return. With pending [0, 33333] and output
        // 33333, 0 is skipped because 33333 ≤ 34333, and 33333 is returned.
        while (
            pending.size > 1 &&
            pending.first() < codecPtsUs - MATCH_TOLERANCE_US &&
            pending[1] <= codecPtsUs + MATCH_TOLERANCE_US
        ) {
            pending.removeFirst()
        }
        // The remaining first input is consumed even if it is later than the output.
        return pending.removeFirstOrNull() ?: codecPtsUs
    }

    companion object {
        /** Allowed drift between an input PTS and the output PTS of the same frame. */
        const val MATCH_TOLERANCE_US = 1_000L

        /** Maximum number of queued input PTS values. */
        const val MAX_PENDING = 400
    }
}
