/*
 * An immutable value holding a content type, a sequence number, flags and a ciphertext byte count.
 */
package com.example.bluetoothtest

data class EndToEndContentMetadata(
    val type: EndToEndContentType,
    val sequence: Long,
    val flags: Int,
    val ciphertextBytes: Int,
)
