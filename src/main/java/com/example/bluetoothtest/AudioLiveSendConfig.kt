/*
 * Holds the settings a broadcast starts with. Preset and kb/s are not stored: they are read
 * through the signer each time they are accessed.
 */
package com.example.bluetoothtest

/** Immutable broadcast launch config. */
class AudioLiveSendConfig(
    val signer: AudioLiveSigner,
    val ageBound: Boolean = true,
    val maxChildren: Int = 4,
    val framesPerRecord: Int = 10,
) {
    val preset: Int get() = signer.preset
    val kbps: Int get() = AudioLive.presetKbps(signer.preset)

    companion object {
        /** Stand-in codec for audio-only sessions. */
        val PLACEHOLDER_CODEC = VideoCodec(
            "Audio only", "audio/opus", 0, "none", false, false, null, emptySet(), null,
        )
    }
}
