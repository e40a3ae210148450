package com.example.bluetoothtest

/** One row of a thread: a message bubble, a day separator or the unread marker. */
sealed class ThreadItem {
    /** Stable identity for list diffs. */
    abstract val key: String

    data class Bubble(val model: BubbleModel) : ThreadItem() {
        override val key: String get() = model.key
    }

    data class Day(val label: String) : ThreadItem() {
        override val key: String get() = "day:$label"
    }

    object UnreadMarker : ThreadItem() {
        override val key: String get() = "unread"
    }
}
