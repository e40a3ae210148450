package com.example.bluetoothtest

/**
 * One-shot hard-stall holdoff per key.
 *
 * A recorded stall holds the key off for [holdoffMs]; the record is dropped
 * once it expires or a later success clears it.
 */
class RelayStallHoldoff(private val holdoffMs: Long = HOLDOFF_MS) {
    private val until = HashMap<String, Long>()

    @Synchronized
    fun onStall(key: String, nowMs: Long) {
        // A repeat stall restarts the holdoff from nowMs: stalls at 0 and 4_000 hold until 14_000.
        until[key] = nowMs + holdoffMs
    }

    @Synchronized
    fun remainingMs(key: String, nowMs: Long): Long {
        val end = until[key] ?: return 0L
        // At exactly `end` the key is already released.
        if (nowMs >= end) {
            until.remove(key) // one-shot; drop the expired record
            return 0L
        }
        return end - nowMs
    }

    /** A later healthy stream clears any prior stall record. */
    @Synchronized
    fun onSuccess(key: String) {
        until.remove(key)
    }

    companion object {
        const val HOLDOFF_MS = 10_000L
    }
}
