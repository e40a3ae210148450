package com.example.bluetoothtest

/**
 * One opened end-to-end content record: its [type], the [flags] sealed beside it, the plaintext
 * [payload] and the [sequence] it was sealed under (-1 for a record built locally, never sealed).
 */
data class EndToEndContentRecord(
    val type: EndToEndContentType,
    val flags: Int,
    val payload: ByteArray,
    val sequence: Long = -1L,
) {
    // Content equality, since the payload is an array.
    override fun equals(other: Any?): Boolean =
        other is EndToEndContentRecord && type == other.type && flags == other.flags &&
            sequence == other.sequence && payload.contentEquals(other.payload)

    override fun hashCode(): Int =
        ((type.hashCode() * 31 + flags) * 31 + sequence.hashCode()) * 31 + payload.contentHashCode()
}
