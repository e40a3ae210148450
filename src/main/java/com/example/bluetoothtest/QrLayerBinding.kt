package com.example.bluetoothtest

/**
 * Check that the link layer and the endpoint layer matched the same way.
 */
object QrLayerBinding {
    /**
     * True when both layers agree on whether they matched.
     */
    fun consistent(
        linkMatched: Boolean,
        endpointMatched: Boolean,
    ): Boolean = linkMatched == endpointMatched
}
