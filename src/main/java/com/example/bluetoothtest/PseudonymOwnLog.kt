/*
 * Builds a benchmark log line with the session's own pseudonym id, or returns null when the
 * session is not pseudonymous or has no such id.
 */
package com.example.bluetoothtest

object PseudonymOwnLog {

    fun line(link: SecureBluetoothSession): String? {
        val own = link.ownPseudonymNodeId?.takeIf { link.ownPseudonymous } ?: return null
        return "BENCHMARK pseudonym_own: " +
            "role=call | " +
            "link=${link.peerNodeId.shortLabel()} | " +
            "id=${own.shortLabel()}"
    }
}
