/*
 * Splits one video packet into fragments and writes them in order, draining queued audio between
 * fragments and flushing around those writes. When targetMs is positive, each fragment size comes
 * from CallFragmentAirtime using the current rate; otherwise fragments are capped at 2048 bytes.
 * Stats record each fragment, each audio wait and the end of the frame, and the sum of writeAudio
 * results is returned.
 */
package com.example.bluetoothtest

/**
 * Writes one video frame as fragments, interleaving queued audio between them.
 */
internal class CallFragmentWriter<A>(
    private val targetMs: Int,
    private val rate: () -> FragmentRate,
    private val stats: CallFragmentStats,
    private val nanoTime: () -> Long,
    private val running: () -> Boolean,
    private val writeFragment: (Int, ByteArray) -> Unit,
    private val takeAudio: () -> A?,
    private val audioQueuedAtNs: (A) -> Long,
    private val writeAudio: (A) -> Long,
    private val flushBetween: () -> Unit,
    private val afterFragment: () -> Unit = {},
    private val abandon: () -> Boolean = { false },
) {
    fun writeFrame(packetPlaintext: ByteArray, flags: Int): Long {
        // Packets outside 1..4_194_317 bytes throw IllegalArgumentException before anything is
        // written.
        require(packetPlaintext.size in 1..4_194_317) { "Invalid fragmented packet size ${packetPlaintext.size}" }
        val adaptive = targetMs > 0
        var scheduled = 0L
        var fragmentOffset = 0
        while (fragmentOffset < packetPlaintext.size) {
            // abandon is only consulted after the first fragment, so a started frame always writes
            // at least one fragment.
            if (fragmentOffset > 0 && abandon()) break
            if (adaptive) scheduled += writeQueuedAudio()
            val chunkRate = if (adaptive) rate() else FragmentRate.UNKNOWN
            val remaining = packetPlaintext.size - fragmentOffset
            val chunk = if (adaptive) {
                val ceiling = CallFragmentAirtime.targetChunkBytes(targetMs, chunkRate)
                CallFragmentAirtime.nextChunkBytes(remaining, ceiling)
            } else {
                // Fixed mode example: a 5000-byte packet goes out as 2048, 2048 and 904 bytes.
                minOf(2048, remaining)
            }
            writeFragment(flags, CallVideoFragments.fragmentAt(packetPlaintext, fragmentOffset, chunk))
            stats.onFragment(chunk, chunkRate)
            afterFragment()
            fragmentOffset += chunk
            // Nothing is flushed or interleaved after the last fragment, or once running() is
            // false.
            if (fragmentOffset < packetPlaintext.size && running()) {
                flushBetween()
                scheduled += writeQueuedAudio()
            }
        }
        stats.onFrameDone()
        return scheduled
    }

    private fun writeQueuedAudio(): Long {
        var written = 0L
        while (running()) {
            val job = takeAudio() ?: break
            // Queue wait in milliseconds, clamped at zero if the queued timestamp is later than
            // now.
            stats.onAudio(((nanoTime() - audioQueuedAtNs(job)).coerceAtLeast(0L)) / 1_000_000L)
            written += writeAudio(job)
        }
        // Flushes only when the audio writes reported a nonzero total.
        if (written > 0L) flushBetween()
        return written
    }
}
