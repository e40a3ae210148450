/*
 * Carries one conversation's list data: peer, name, preview, last-message details, counts and
 * states; hasActivity is true only for a positive lastMs, so zero means no recorded activity.
 */
package com.example.bluetoothtest

data class ConversationSummary(
    val peer: NodeId,
    val name: String,
    val verified: Boolean,
    val previewText: String,
    val lastKind: String,
    val lastMs: Long,
    val lastIncoming: Boolean,
    val unread: Int,
    val waiting: Int,
    val lastOwnState: OwnMessageState?,
    val link: ConversationLinkState,
    val lastPresentation: Presentation? = null,
) {
    val hasActivity: Boolean
        get() = lastMs > 0L
}
