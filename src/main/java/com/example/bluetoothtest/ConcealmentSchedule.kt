/*
 * Requests concealment only once audio has started and is primed, and less than 30 ms is queued.
 */
package com.example.bluetoothtest

object ConcealmentSchedule {
    const val CHUNK_MS = 10
    const val LOW_WATER_MS = 30L

    fun shouldConceal(audioStarted: Boolean, primed: Boolean, queuedMs: Long): Boolean =
        audioStarted && primed && queuedMs < LOW_WATER_MS
}
