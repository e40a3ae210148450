package com.example.bluetoothtest

/**
 * A wifi-only peer is checked first, so rotation never affects its key; the "w:" and "r:" tags
 * keep the three key forms distinct.
 */
internal fun peerIdentityKey(peer: BleL2capPeer): String = when {
    peer.wifiOnly -> "w:${nodePrefixKey(peer.announcement.nodeIdPrefix)}"
    // A rotating announcement is keyed by its node prefix together with the device address.
    peer.announcement.rotating -> "r:${nodePrefixKey(peer.announcement.nodeIdPrefix)}@${peer.device.address}"
    else -> nodePrefixKey(peer.announcement.nodeIdPrefix)
}

/**
 * Two lowercase hex digits per byte: bytes 0x0A, 0xFF give "0aff".
 */
private fun nodePrefixKey(prefix: ByteArray): String =
    prefix.joinToString("") { "%02x".format(it) }

/**
 * Attempts that are still the current attempt for their key (same instance) and whose key is not
 * connected.
 */
internal fun <T> broadcasterTimedOutAttempts(
    attempts: Map<String, T>,
    current: Map<String, T>,
    connected: Set<String>
): List<T> = attempts.mapNotNull { (key, attempt) ->
    attempt.takeIf { current[key] === it && key !in connected }
}
