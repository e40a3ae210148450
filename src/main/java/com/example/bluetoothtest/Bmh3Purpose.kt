package com.example.bluetoothtest

/**
 * Which kind of BMH3 handshake this is. Each purpose has its own wire
 * value and its own domain string, which keeps the purposes apart.
 */
enum class Bmh3Purpose(val wire: Int, internal val domain: ByteArray) {
    /**
     * Peers must agree on these values, so changing a wire value or domain string breaks the
     * handshake with older peers.
     */
    LINK(1, "BluetoothVideoMesh/BMH3/Link".toByteArray(Charsets.US_ASCII)),
    END_TO_END(2, "BluetoothVideoMesh/BMH3/EndToEnd".toByteArray(Charsets.US_ASCII))
}
