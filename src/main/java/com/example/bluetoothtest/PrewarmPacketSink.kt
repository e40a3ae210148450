package com.example.bluetoothtest

import android.media.MediaCodec

/**
 * Holds keyframe packets produced before a consumer is attached and replays them on [attach];
 * after that, packets go straight to the attached target. Other early packets, or ones past the
 * hold bounds, are counted as discarded. A failure reported before [attach] is kept and delivered
 * on attach.
 */
class PrewarmPacketSink {

    private var target: ((Int, Long, ByteArray) -> Unit)? = null
    private var failureTarget: ((Throwable) -> Unit)? = null

    private val early = ArrayList<Triple<Int, Long, ByteArray>>()
    private var earlyBytes = 0

    /** Bounds on packets held before [attach]. */
    private companion object {
        @Deprecated("")
        const val MAX_EARLY_BYTES = 65536
        @Deprecated("")
        const val MAX_EARLY_PACKETS = 8
    }

    @Volatile
    var failure: Throwable? = null
        private set

    /** Counters for playback diagnostics. */
    @Volatile
    var discarded: Int = 0
        private set

    fun onPacket(flags: Int, timeUs: Long, bytes: ByteArray) {
        synchronized(this) {
            val forward = target
            if (forward != null) {
                // Forwarding runs while the monitor is held, so delivery order follows arrival
                // order.
                forward(flags, timeUs, bytes)
                return
            }
            // Only keyframes are held: at most 8 packets and 64 KiB in total. With 60000 bytes
            // held, a 6000-byte keyframe is discarded.
            if (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0 &&
                early.size < MAX_EARLY_PACKETS &&
                earlyBytes + bytes.size <= MAX_EARLY_BYTES
            ) {
                early.add(Triple(flags, timeUs, bytes))
                earlyBytes += bytes.size
            } else {
                discarded++
            }
        }
    }

    /** Forwards to the attached failure handler, or keeps the first failure until [attach]. */
    fun onFailure(error: Throwable) {
        val forward = synchronized(this) {
            failureTarget ?: run {
                // Only the first early failure is kept; later ones before attach are dropped.
                if (failure == null) failure = error
                null
            }
        }
        // Invoked outside the monitor.
        forward?.invoke(error)
    }

    /**
     * Replays held packets under the same monitor as [onPacket], so no live packet can overtake
     * them, then switches delivery to [onPacket]. A failure seen earlier is delivered afterwards.
     */
    fun attach(onPacket: (Int, Long, ByteArray) -> Unit, onFailure: (Throwable) -> Unit) {
        val missed = synchronized(this) {
            // Both callbacks are registered under the same monitor, and replayed packets run while
            // it is held.
            for ((flags, timeUs, bytes) in early) onPacket.invoke(flags, timeUs, bytes)
            early.clear()
            earlyBytes = 0
            target = onPacket
            failureTarget = onFailure
            failure
        }
        // Delivered outside the monitor. The failure field stays set after attach.
        if (missed != null) onFailure.invoke(missed)
    }
}
