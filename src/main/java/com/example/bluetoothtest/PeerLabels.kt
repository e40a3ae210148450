package com.example.bluetoothtest

/**
 * Process-wide access point for peer labels: a replaceable provider with a
 * default, plus static wiring.
 *
 * Call sites use [forPeer]; nothing else decides what to render.
 */
object PeerLabels {

    /**
     * Volatile, so a provider swapped on one thread is seen by label calls on every other thread.
     */
    @Volatile var provider: PeerLabelProvider = DefaultPeerLabelProvider

    /** Names the app knows; empty until wired. */
    @Volatile var knownNames: () -> Collection<String> = { emptyList() }

    fun forPeer(nodePrefixHex: String, contactName: String? = null): PeerLabel {
        // Lowercased once here, so "AB12" and "ab12" get the same label from any provider.
        val prefix = nodePrefixHex.lowercase()
        return provider.label(prefix, contactName)
    }

    /**
     * The [prefixes] whose short handle (the identity handle up to its first
     * '-') is shared with another prefix in the set.
     */
    fun collidingShortHandles(prefixes: Collection<String>): Set<String> =
        prefixes.groupBy { IdentityHandle.fromPrefixHex(it).substringBefore('-') }
            .values
            .filter { it.size > 1 }
            .flatten()
            .toSet()
}
