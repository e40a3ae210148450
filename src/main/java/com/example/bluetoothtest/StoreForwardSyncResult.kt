/*
 * Records what one store-forward sync session with a peer exchanged and how it ended: chunk and
 * byte counts each way, duplicate and poisoned chunk counts, the completions it produced, any card
 * offer, per-reason refusal counts and an optional detail text. The derived lists split the
 * completions by subtype.
 */
package com.example.bluetoothtest

data class StoreForwardSyncResult(
    val peer: NodeId,
    val outcome: StoreForwardSyncOutcome,
    val chunksSent: Int,
    val chunksReceived: Int,
    val duplicateChunks: Int,
    val poisonedChunks: Int,
    val bytesSent: Long,
    val bytesReceived: Long,
    val completed: List<StoreForwardCompletion>,
    val cardOffer: CardOffer?,
    val refusals: Map<StoreForwardRefusal, Int>,
    val detail: String?,
    // Whether the session ran as a chat session.
    val chat: Boolean = false,
) {
    /** The completions that opened as archive messages. */
    val opened: List<ArchivedMessage> get() =
        completed.filterIsInstance<StoreForwardCompletion.Opened>().map { it.message }

    /**
     * Picks the V2Message completions, keeping their order in completed.
     */
    val v2Messages: List<ThreadMessage> get() =
        completed.filterIsInstance<StoreForwardCompletion.V2Message>().map { it.message }

    /**
     * Refusals and the chat flag are left out; card and detail are appended only when non-null.
     */
    fun summary(): String =
        "outcome=$outcome sent=$chunksSent/${bytesSent}B received=$chunksReceived/${bytesReceived}B " +
            "opened=${opened.size} completed=${completed.size} dup=$duplicateChunks poisoned=$poisonedChunks" +
            (cardOffer?.let { " card=$it" } ?: "") +
            (detail?.let { " detail=$it" } ?: "")
}
