package com.example.bluetoothtest

/**
 * Carrier-plumbing gate. The two `*OrNull` wrappers degrade to null when key derivation fails,
 * in which case the carrier stays disabled.
 */
object WifiHopPlumbing {

    const val BUILD_HANDLES_BWF1 = true

    /** Carrier root for a HOP; null = carrier disabled. */
    fun hopUwOrNull(keyA: ByteArray, keyB: ByteArray): ByteArray? =
        runCatching { WifiKeys.uwForHop(keyA, keyB) }.getOrNull()

    /** Carrier root for a CALL; null = carrier disabled. */
    fun callUwOrNull(exporter: ByteArray): ByteArray? = runCatching { WifiKeys.uwForCall(exporter) }.getOrNull()
}
