package com.example.bluetoothtest

/**
 * Whether a live contact has something this device should spend a sync on:
 * an outbox write ([queued]) or a frame carried for someone else ([carried]),
 * or, when [pullEnabled], a pull of new material from the peer.
 */
data class PeerSyncNeed(
    val contact: NodeId?,
    val queued: Int,
    val failed: Int,
    val carried: Int
) {
    /** Null means the peer needs no exchange at all. */
    fun reason(pullEnabled: Boolean): AutoSyncReason? = when {
        // Without a contact, nothing is synced, even with queued or carried work.
        contact == null -> null
        // Order sets precedence: queued work wins over carried frames, and both win over a pull.
        queued > 0 -> AutoSyncReason.OUTBOX
        carried > 0 -> AutoSyncReason.CARRIED
        pullEnabled -> AutoSyncReason.PULL
        else -> null
    }
}
