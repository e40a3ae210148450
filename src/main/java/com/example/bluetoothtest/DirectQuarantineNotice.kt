package com.example.bluetoothtest

/**
 * In-memory, unpersisted flag for whether Direct containment is stuck, with an optional
 * listener notified on each change.
 */
object DirectQuarantineNotice {
    @Volatile var listener: ((Boolean) -> Unit)? = null
    @Volatile var stuck: Boolean = false

    /**
     * The listener runs on the caller's thread after stuck is updated, so it sees the new value.
     */
    fun set(stuck: Boolean) {
        this.stuck = stuck
        listener?.invoke(stuck)
    }
}
