package com.example.bluetoothtest

/** Whether to offer a follow-up for a call from someone who is not a contact. */
internal object StrangerCallFollowup {
    /**
     * Requires either a name or a node prefix. An empty prefix skips the contact check.
     */
    fun offer(call: RecentCall?, contactPrefixes: Set<String>, enabled: Boolean): Boolean =
        enabled &&
            call != null &&
            !call.blocked &&
            (call.strangerName.isNotBlank() || call.nodePrefixHex.isNotBlank()) &&
            (call.nodePrefixHex.isEmpty() || call.nodePrefixHex !in contactPrefixes)
}
