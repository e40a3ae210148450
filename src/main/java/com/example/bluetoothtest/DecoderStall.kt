package com.example.bluetoothtest

/** A detected stall plus the evidence needed to log it.
 *  [unanswered] is input buffers still awaiting their output; [ageMs] is
 *  how long the decoder had been stuck when we looked. */
data class DecoderStall(
    val kind: DecoderStallKind,
    val unanswered: Int,
    val ageMs: Long,
)
