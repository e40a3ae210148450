package com.example.bluetoothtest

/**
 * The merged, read-only, recency-ordered view the conversation lists render from: the v2
 * threads of a peer together with its legacy archive entries.
 */
class ConversationIndex(
    private val node: StoreForwardNode,
    private val nameOf: (StoreForwardContact) -> String = { it.label },
) {
    private companion object {
        /** Characters of preview text a summary carries. */
        const val PREVIEW_CHARS = 120
    }

    // Throws IllegalArgumentException when node.v2 is null, so every method here needs messaging
    // v2 switched on.
    private val engine: MessagingV2Engine
        get() = requireNotNull(node.v2) { "Messaging v2 is off" }

    /** Merged thread for one peer, oldest first, ties broken on the thread key for stability. */
    fun entries(peer: NodeId): List<ConversationEntry> {
        val peerHex = peer.toString()
        // Legacy entries come from the whole archive (page 0, Int.MAX_VALUE rows) and are then
        // filtered by the peer's hex id.
        val out = engine.threads.forPeer(peerHex)
            .map { ConversationEntry.V2(it) }
            .plus(node.archive.page(0, Int.MAX_VALUE)
                .filter { it.peerNode == peerHex }
                .map { ConversationEntry.Legacy(it) })
        // Entries with equal sortMs fall back to key, so repeated calls give the same order, and
        // summaries can take lastOrNull as the newest entry.
        return out.sortedWith(compareBy({ it.sortMs }, { it.key }))
    }

    /** Unread = INBOUND and not yet read. Our own sends and everything already read never count. */
    fun unread(peer: NodeId): Int =
        engine.threads.forPeer(peer.toString())
            .count { it.direction == MessageDirection.IN && it.readAtMs == 0L }

    /**
     * One row per accepted contact, built from the newest entry of its merged thread.
     *
     * [sending] tells whether a send to the given peer is currently in flight; it feeds the state
     * shown for our own last message.
     */
    fun summaries(showPreview: Boolean = true, sending: (NodeId) -> Boolean = { false }): List<ConversationSummary> =
        node.contacts.all()
            .filter { it.state == ContactState.ACCEPTED }
            .map { c ->
                val last = entries(c.nodeId).lastOrNull()
                // Only a TEXT v2 message gives preview text, capped at PREVIEW_CHARS (120).
                // Attachments, other kinds and an empty thread give "".
                val preview = when (last) {
                    is ConversationEntry.V2 ->
                        if (last.message.kind == V2Kind.TEXT && showPreview)
                            last.message.text.take(PREVIEW_CHARS)
                        else ""
                    is ConversationEntry.Legacy ->
                        if (showPreview) last.summary.preview.take(PREVIEW_CHARS) else ""
                    null -> ""
                }
                // Null when the newest entry is legacy or there is none, so lastState is only ever
                // set for our own outgoing v2 message.
                val v2Last = (last as? ConversationEntry.V2)?.message
                ConversationSummary(
                    peer = c.nodeId,
                    name = nameOf(c),
                    verified = c.source == ContactSource.VERIFIED ||
                        node.verifiedDirectory?.isVerifiedNode(c.nodeId) == true,
                    previewText = preview,
                    lastKind = when (last) {
                        is ConversationEntry.V2 -> if (last.message.attachment != null) "file" else "text"
                        is ConversationEntry.Legacy -> last.summary.kind.label
                        // A contact with no entries gets an empty kind and lastMs 0. That puts it
                        // after every row with activity.
                        null -> ""
                    },
                    lastMs = last?.sortMs ?: 0L,
                    lastIncoming = v2Last?.direction == MessageDirection.IN ||
                        ((last as? ConversationEntry.Legacy)?.summary?.direction == MessageDirection.IN),
                    unread = unread(c.nodeId),
                    waiting = engine.threads.waitingFor(c.nodeId.toString()),
                    lastOwnState = if (v2Last != null && v2Last.direction == MessageDirection.OUT)
                        ConversationRules.ownState(v2Last, sending(c.nodeId)) else null,
                    link = engine.linkState(c.nodeId),
                    lastPresentation = when (last) {
                        is ConversationEntry.V2 -> last.message.attachment?.presentation
                        is ConversationEntry.Legacy -> when (last.summary.kind) {
                            // Legacy kinds are mapped onto attachment presentations so both
                            // sources produce the same thumbnails. Other legacy kinds get none.
                            MessageKind.PHOTO -> Presentation.PICTURE
                            MessageKind.VOICE -> Presentation.VOICE
                            MessageKind.VIDEO -> Presentation.VIDEO
                            else -> null
                        }
                        null -> null
                    },
                )
            }
            .sortedWith(
                // Rows with activity first, then newest first, then by name and finally by peer id.
                compareBy<ConversationSummary> { !it.hasActivity }
                    .thenByDescending { it.lastMs }
                    .thenBy { it.name.lowercase() }
                    .thenBy { it.peer.toString() },
            )
}
