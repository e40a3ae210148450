package com.example.bluetoothtest

/**
 * The conversation id two peers derive for each other.
 *
 * It is `SHA-256(sort(a, b))` truncated to 16 bytes, so it is symmetric (`of(a, b) == of(b,
 * a)`): each side computes the same id without consulting the other.
 */
object ConversationIds {
    /** The derived 16-byte conversation id for the pair {a, b}. Symmetric in its arguments. */
    fun of(a: NodeId, b: NodeId): ByteArray {
        // Sorting the two hex strings before joining is what makes the id the same whichever side
        // computes it.
        val pair = listOf(a.toString(), b.toString()).sorted()
        return sfSha256(pair.joinToString("").toByteArray(Charsets.US_ASCII)).copyOf(16)
    }
}
