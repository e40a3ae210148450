package com.example.bluetoothtest

import java.util.ArrayDeque

/**
 * Bounded event log. When full, the oldest event is evicted. [drain] hands the
 * buffered batch to the caller and clears.
 */
internal class EventLog {
    private val items = ArrayDeque<ViewerFrameAgeEvent>()

    operator fun plusAssign(event: ViewerFrameAgeEvent) {
        // At 256 entries the oldest is dropped before appending, so the log never holds more than
        // 256.
        if (items.size >= MAX_EVENTS) items.removeFirst()
        items.addLast(event)
    }

    fun clear() = items.clear()

    /**
     * Copied before clearing, so the returned list does not change with later events.
     */
    fun drain(): List<ViewerFrameAgeEvent> = items.toList().also { items.clear() }

    private companion object {
        const val MAX_EVENTS = 256
    }
}
