/*
 * Holds one decoded title page. Equality and hashing compare fragment contents rather than array
 * identity, so equal pages from separate decodes match.
 */
package com.example.bluetoothtest

data class TitlePage(
    val routeToken: Int,
    val digest: Int,
    val index: Int,
    val count: Int,
    val fragment: ByteArray,
) {
    override fun equals(other: Any?) =
        other is TitlePage && routeToken == other.routeToken && digest == other.digest &&
            index == other.index && count == other.count && fragment.contentEquals(other.fragment)
    override fun hashCode() = ((routeToken * 31 + digest) * 31 + index) * 31 + fragment.contentHashCode()
}
