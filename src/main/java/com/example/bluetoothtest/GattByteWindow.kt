package com.example.bluetoothtest

import java.util.concurrent.TimeUnit

/**
 * Byte window for a GATT byte pipe.
 *
 * Models the bytes queued on the link as draining at [drainBytesPerSecond]
 * from the moment they are admitted, and makes writers wait while the
 * modeled queue would exceed [maxBytes]. A window of zero or less is off.
 *
 * All state is guarded by [this].
 */
class GattByteWindow(
    private val maxBytes: Int,
    /** Drain rate in bytes per second; zero or less means there is no drain model. */
    private val drainBytesPerSecond: () -> Long,
    private val nowNs: () -> Long = { System.nanoTime() },
    private val sleepNs: (Long) -> Unit = { TimeUnit.NANOSECONDS.sleep(it) },
) {
    private var queuedBytes = 0.0
    // The first drain measures elapsed time from construction.
    private var lastNs = nowNs()

    /** Total bytes admitted, including forced admissions. */
    var bytesAdmitted = 0L
        private set

    /** Highest queued estimate seen at a regular admission. */
    var peakBytes = 0
        private set
    var waitedNs = 0L
        private set
    var waits = 0L
        private set

    val enabled: Boolean get() = maxBytes > 0

    /** Block until [size] bytes may be queued. Returns the nanos spent waiting.
     * One value can exceed a smaller window and is admitted once the queue is
     * empty; after 2 s of waiting the value is admitted anyway, so the writer
     * cannot wait forever. */
    fun acquire(size: Int): Long {
        if (!enabled) return 0L
        var waitedHere = 0L
        while (true) {
            var sliceNs: Long
            synchronized(this) {
                drainTo(nowNs())
                // Admit when the value fits, or when the modeled queue is empty, so a value larger
                // than the window still goes through on its own.
                if (queuedBytes + size <= maxBytes || queuedBytes <= 0.0) {
                    queuedBytes += size
                    bytesAdmitted += size
                    if (queuedBytes.toInt() > peakBytes) peakBytes = queuedBytes.toInt()
                    return waitedHere
                }
                val rate = drainBytesPerSecond()
                // Sleep for as long as the model needs to drain the excess. For example, queued
                // 3000, size 1000, max 3000 and rate 125000 B/s give 1000 excess bytes, which is 8
                // ms.
                sliceNs = if (rate <= 0L) {
                    NO_MODEL_SLICE_NS
                } else {
                    ((queuedBytes + size - maxBytes) * 1_000_000_000.0 / rate).toLong()
                        .coerceAtLeast(MIN_SLICE_NS)
                }
            }
            // The sleep runs outside the lock, so onSent and queuedEstimate are not blocked
            // meanwhile.
            sleepNs(sliceNs)
            waitedHere += sliceNs
            synchronized(this) { waitedNs += sliceNs; waits++ }
            // This is checked only after a sleep, so a wait can overrun 2 s by up to one slice.
            if (waitedHere > MAX_WAIT_NS) {
                synchronized(this) {
                    // A forced admission replaces the estimate with this value alone, and
                    // peakBytes is left unchanged.
                    queuedBytes = 0.0
                    queuedBytes += size
                    bytesAdmitted += size
                }
                return waitedHere
            }
        }
    }

    /** Releases [size] bytes from the estimate when no drain rate is modeled. */
    fun onSent(size: Int) {
        if (!enabled) return
        synchronized(this) {
            // With a drain rate, elapsed time alone releases bytes.
            if (drainBytesPerSecond() <= 0L) {
                queuedBytes = (queuedBytes - size).coerceAtLeast(0.0)
            }
        }
    }

    @Synchronized
    fun queuedEstimate(): Int {
        drainTo(nowNs())
        return queuedBytes.toInt()
    }

    private fun drainTo(now: Long) {
        val rate = drainBytesPerSecond()
        if (rate > 0L && now > lastNs) {
            queuedBytes = (queuedBytes - (now - lastNs).toDouble() * rate / 1e9).coerceAtLeast(0.0)
        }
        // lastNs advances even without a rate, so time spent with no model is never drained later.
        lastNs = now
    }

    fun line(link: String): String =
        "BENCHMARK gatt_byte_window: link=$link | maxBytes=$maxBytes" +
            " | drainKbps=${drainBytesPerSecond() * 8 / 1000}" +
            " | peakBytes=$peakBytes | waits=$waits | waitedMs=${waitedNs / 1_000_000}" +
            " | admittedBytes=$bytesAdmitted"

    companion object {
        private const val MIN_SLICE_NS = 1_000_000L
        private const val NO_MODEL_SLICE_NS = 5_000_000L
        private const val MAX_WAIT_NS = 2_000_000_000L

        fun fromSwitches(): GattByteWindow? {
            val bytes = GattSwitches.byteWindowBytes
            if (bytes <= 0) return null
            val kbps = GattSwitches.windowDrainKbps
            // kbps is read once here; 1000 kbps becomes 125000 bytes per second.
            return GattByteWindow(bytes, {
                kbps * 1000L / 8L
            })
        }
    }
}
