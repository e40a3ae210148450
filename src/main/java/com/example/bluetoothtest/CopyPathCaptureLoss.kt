/*
 * Matches frames the camera delivered against frames handed to the encoder by their sensor
 * timestamps, counting as skipped the delivered frames that are passed over. The two callbacks may
 * arrive in either order, so onDelivered first consumes a timestamp already recorded by onHanded
 * or onDeliberatelyDropped, and onHanded consumes one already waiting from onDelivered. Both
 * pending sets are capped at 32 entries. Drops add skipped frames to failed captures for the
 * periodic and final report lines.
 */
package com.example.bluetoothtest

import java.util.TreeSet

/**
 * Counts camera frames lost on the copy path, matching delivered and handed frames
 * by their sensor timestamps.
 */
class CopyPathCaptureLoss {
    private val waiting = TreeSet<Long>()
    /** Frames handed or dropped before the camera reported them as delivered. */
    private val handedBeforeResult = TreeSet<Long>()
    private var lastHandedNs = Long.MIN_VALUE

    @Volatile var delivered = 0L
        private set

    @Volatile var handed = 0L
        private set

    @Volatile var skipped = 0L
        private set

    @Volatile var failedCaptures = 0
        private set

    val drops: Long
        get() = skipped + failedCaptures

    fun onDelivered(sensorTimestampNs: Long) {
        delivered++
        if (handedBeforeResult.remove(sensorTimestampNs)) return
        // A delivered frame older than the newest handed one is counted as skipped at once instead
        // of being queued.
        if (sensorTimestampNs < lastHandedNs) {
            skipped++
            return
        }
        waiting += sensorTimestampNs
        // Overflow evicts the oldest waiting frames, and each one evicted counts as skipped.
        while (waiting.size > MAX_WAITING) {
            waiting.pollFirst()
            skipped++
        }
    }

    fun onHanded(sensorTimestampNs: Long) {
        handed++
        if (!waiting.remove(sensorTimestampNs)) {
            handedBeforeResult += sensorTimestampNs
            // Entries evicted here are dropped without changing any counter.
            while (handedBeforeResult.size > MAX_WAITING) handedBeforeResult.pollFirst()
        }
        lastHandedNs = maxOf(lastHandedNs, sensorTimestampNs)
        // Handing timestamp 300 while 100 and 200 are still waiting polls both of them and adds 2
        // to skipped.
        while (waiting.isNotEmpty() && waiting.first() < sensorTimestampNs) {
            waiting.pollFirst()
            skipped++
        }
    }

    /** A deliberately dropped frame counts as neither waiting nor skipped. */
    fun onDeliberatelyDropped(sensorTimestampNs: Long) {
        // Recorded like a handed frame so the later delivery is matched, but neither handed nor
        // lastHandedNs changes.
        if (!waiting.remove(sensorTimestampNs)) handedBeforeResult += sensorTimestampNs
    }

    fun onCaptureFailed() {
        failedCaptures++
    }
    fun periodicField(): String = ", capture drops $drops"

    fun finalLine(): String =
        "Encoder input FINAL: capture drops $drops, copy path, " +
            "camera delivered $delivered, handed $handed, skipped $skipped, " +
            "failed captures $failedCaptures"

    private companion object {
        const val MAX_WAITING = 32
    }
}
