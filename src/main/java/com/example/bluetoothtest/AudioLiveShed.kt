package com.example.bluetoothtest

/**
 * Shared sheddability predicates for audio live records, used by the
 * source-side child queue and the relay path. Only flags 0x08 and 0x48 count
 * as sheddable.
 */
internal object AudioLiveShed {
    /** Mesh audio record bit (0x40). */
    const val MESH_AUDIO_RECORD_BIT: Int = 0x40

    /** Source-origin child-queue predicate over inner record flags. */
    fun isSourceRecordSheddable(innerFlags: Int): Boolean =
        innerFlags == 0x08 ||
            innerFlags == (0x08 or MESH_AUDIO_RECORD_BIT)

    /**
     * Relay predicate over a mesh envelope: sheddable only when the stream is
     * audio-only and the envelope flags are 0x08 or 0x48.
     */
    fun isRelayEnvelopeSheddable(envelope: MeshEnvelope, streamIsAudioOnly: Boolean): Boolean =
        streamIsAudioOnly && (
            envelope.flags == 0x08 ||
                envelope.flags == 0x48
            )
}
