/*
 * Pairs each handshake purpose with two ASCII context strings, one for signatures and one for
 * keys, so link and end-to-end handshakes use distinct values.
 */
package com.example.bluetoothtest

enum class HandshakePurpose(
    internal val signatureContext: ByteArray,
    internal val keyContext: ByteArray
) {
    LINK(
        signatureContext = "BluetoothVideoMesh/LinkHandshake/1".toByteArray(Charsets.US_ASCII),
        keyContext = "BluetoothVideoMesh/LinkSession/1".toByteArray(Charsets.US_ASCII)
    ),
    END_TO_END(
        signatureContext = "BluetoothVideoMesh/EndToEndHandshake/1".toByteArray(Charsets.US_ASCII),
        keyContext = "BluetoothVideoMesh/EndToEndSession/1".toByteArray(Charsets.US_ASCII)
    )
}
