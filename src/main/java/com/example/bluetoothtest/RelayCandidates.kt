/*
 * Records the helper prefixes tried during one candidate walk. Arrays are copied on the way in and
 * out, so callers cannot alter the stored list.
 */
package com.example.bluetoothtest

/** State for one relay candidate walk. */
internal class RelayCandidates(first: RelayRoute?, val startedMs: Long) {
    private val tried = mutableListOf<ByteArray>()

    init {
        first?.let { tried += it.helperPrefix.copyOf() }
    }

    val triedHelpers: List<ByteArray>
        @Synchronized get() = tried.map { it.copyOf() }
    val attempts: Int
        get() = synchronized(this) { tried.size.coerceAtLeast(1) }
    fun tried(helper: ByteArray) {
        synchronized(this) { tried += helper.copyOf() }
    }
}
