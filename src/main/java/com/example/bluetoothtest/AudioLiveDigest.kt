package com.example.bluetoothtest

import java.security.MessageDigest

/**
 * Debug lines that let a capture compare what a source sent with what a listener verified: one
 * line per record with a short SHA-256 of each Opus unit.
 */
object AudioLiveDigest {
    /** The Opus units a record body carries: the unit itself, or those of a pair or batch. */
    fun unitsOf(flags: Int, presentationTimeUs: Long, body: ByteArray): List<ByteArray> =
        if (flags and StreamProtocol.FLAG_AUDIO_PAIR != 0) {
            StreamProtocol.splitAudioPair(StreamProtocol.Packet(flags, presentationTimeUs, body)).map { it.payload }
        } else {
            listOf(body)
        }

    /** One record's line; [direction] is `tx` at the source and `rx` at a listener. */
    fun line(
        direction: String,
        stream: String,
        sequence: Long,
        firstPtsUs: Long,
        units: List<ByteArray>,
    ): String = buildString {
        append("BENCHMARK audio_live_digest: dir=").append(direction)
        append(" | stream=").append(stream)
        append(" | seq=").append(sequence)
        append(" | pts=").append(firstPtsUs)
        append(" | units=").append(units.size)
        append(" | bytes=").append(units.sumOf { it.size })
        append(" | sha=").append(units.joinToString(",") { short(it) })
    }

    // The first four bytes of the digest tell units apart well enough for a log comparison.
    private fun short(unit: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(unit).take(4).joinToString("") { "%02x".format(it) }
}
