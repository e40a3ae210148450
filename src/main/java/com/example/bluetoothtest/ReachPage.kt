/*
 * Holds one page of entries tagged with relay prefix, flags, index and count, compared by value.
 */
package com.example.bluetoothtest

class ReachPage(
    val relayPrefix: ByteArray,
    val relayFlags: Int,
    val index: Int,
    val count: Int,
    val entries: List<ReachPageEntry>,
    val rotating: Boolean = false
) {
    /**
     * contentEquals is needed because ByteArray equality compares references.
     */
    override fun equals(other: Any?) = other is ReachPage &&
        relayFlags == other.relayFlags &&
        index == other.index &&
        count == other.count &&
        relayPrefix.contentEquals(other.relayPrefix) &&
        entries == other.entries &&
        rotating == other.rotating
    /**
     * Hashes only prefix contents, index and entries, which equal pages share.
     */
    override fun hashCode() = ((relayPrefix.contentHashCode() * 31 + index) * 31 + entries.hashCode())
}
