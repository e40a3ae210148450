/*
 * Holds an ordered capture source list as a device policy effect, checked at construction.
 */
package com.example.bluetoothtest

internal data class AudioCaptureSourceChain(
    val sources: List<AudioCaptureSource>,
) : DevicePolicyEffect {
    init {
        require(sources.isNotEmpty()) { "an audio capture source chain needs at least one source" }
        // A repeat shrinks the set, so MIC, MIC fails with IllegalArgumentException.
        require(sources.size == sources.toSet().size) {
            "an audio capture source chain lists each source once: $sources"
        }
    }

    override fun describe(): String =
        "audio capture source order: ${sources.joinToString(" > ") { it.name }}"
}
