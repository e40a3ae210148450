package com.example.bluetoothtest

import java.security.MessageDigest

/**
 * Re-attach correlator matching: computes `recovery_hint`s and scans a connected
 * viewer's downlink children by each child's own `media_key` for the exact
 * (failedParent, logicalToken, viewerRdi, routeToken) bind. Returns the matched
 * child's key, or null when no child matches.
 */
object RecoveryMatching {
    class Child(val key: String, val nodeId: NodeId, mediaKey: ByteArray) {
        /**
         * Copied so that later changes to the caller's array cannot alter the key.
         */
        val mediaKey: ByteArray = mediaKey.copyOf()
    }

    fun hintFor(mediaKey: ByteArray, failedParent: NodeId, logicalToken: Int, viewerRdi: ByteArray, routeToken: Int): ByteArray =
        RecoveryHint.hint(RecoveryHint.hintKey(mediaKey), failedParent.toByteArray(), logicalToken, viewerRdi, routeToken)

    fun match(hint: ByteArray, logicalToken: Int, viewerRdi: ByteArray, routeToken: Int, children: Collection<Child>): String? {
        // Wrong sizes return null rather than reaching the size checks in RecoveryHint.hint, which
        // throw.
        if (hint.size != 6 || viewerRdi.size != 6) return null
        // Each child is tried with its own media key and node id, and the first match wins. The
        // comparison uses isEqual rather than contentEquals.
        return children.firstOrNull { MessageDigest.isEqual(hintFor(it.mediaKey, it.nodeId, logicalToken, viewerRdi, routeToken), hint) }?.key
    }
}
