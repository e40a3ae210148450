package com.example.bluetoothtest

/**
 * Two-tier session liveness model: record traffic is the liveness signal, a chunk-recency window is
 * the per-transfer stall guard (armed only mid-transfer), and the wall budget is a cap that the
 * hard cap extends while chunks are flowing.
 */
class SessionDeadlines(
    private val chat: Boolean,
    private val limits: StoreForwardLimits,
    private val v2: MessagingV2Limits,
    private val nowMs: () -> Long
) {
    private val startedMs = nowMs()
    @Volatile private var lastInboundMs = startedMs
    @Volatile private var lastOutboundMs = startedMs
    @Volatile private var lastChunkMs = startedMs
    /**
     * A ring of the last flowingChunks chunk times with at least one slot. MIN_VALUE marks a slot
     * never written.
     */
    private val recentChunkMs = LongArray(maxOf(1, limits.flowingChunks)) { Long.MIN_VALUE }
    private var recentChunkNext = 0
    private val chunkLock = Any()

    fun inbound() { lastInboundMs = nowMs() }
    fun outbound() { lastOutboundMs = nowMs() }

    fun chunk() {
        val now = nowMs()
        lastChunkMs = now
        synchronized(chunkLock) {
            recentChunkMs[recentChunkNext] = now
            recentChunkNext = (recentChunkNext + 1) % recentChunkMs.size
        }
    }

    private fun chunksFlowing(now: Long): Boolean = synchronized(chunkLock) {
        // The slot about to be overwritten holds the oldest time. With one slot, oldest and newest
        // are the same entry.
        val oldest = recentChunkMs[recentChunkNext]
        val newest = recentChunkMs[(recentChunkNext - 1 + recentChunkMs.size) % recentChunkMs.size]
        // Flowing needs a full ring spanning at most progressTimeoutMs, with the newest chunk that
        // recent. With 4 slots, a 10000 ms timeout and chunks at 0, 3000, 6000 and 9000, it holds
        // until 19000.
        oldest != Long.MIN_VALUE && newest - oldest <= limits.progressTimeoutMs &&
            now - newest <= limits.progressTimeoutMs
    }

    /** Armed while a transfer is in progress; arms the chunk stall guard. */
    @Volatile var transferActive: Boolean = false
        set(value) {
            // Arming never instantly expires due to time spent outside a transfer.
            if (value && !field) lastChunkMs = nowMs()
            field = value
        }

    fun describe(): String {
        val now = nowMs()
        return "chat=$chat sinceInboundMs=${now - lastInboundMs} sinceOutboundMs=${now - lastOutboundMs} " +
            "sinceChunkMs=${now - lastChunkMs} transferActive=$transferActive ageMs=${now - startedMs}"
    }

    fun expired(): DeadlineReason? {
        val now = nowMs()
        // Chat counts inbound traffic only; other sessions count either direction.
        val lastRecord = if (chat) lastInboundMs else maxOf(lastInboundMs, lastOutboundMs)
        val liveness = if (chat) v2.chatDeadMs else limits.progressTimeoutMs
        // Liveness is checked first, so a silent session reports LIVENESS even when progress or
        // wall limits are also past.
        if (now - lastRecord > liveness) return DeadlineReason.LIVENESS
        if (transferActive && now - lastChunkMs > limits.progressTimeoutMs) return DeadlineReason.PROGRESS
        // Runaway-transfer cap; chat sessions are exempt.
        if (!chat) {
            val wall = now - startedMs
            val hardline = if (chunksFlowing(now)) {
                // maxOf keeps a hard cap set below sessionTimeoutMs from shortening the budget.
                maxOf(limits.sessionTimeoutMs, limits.sessionHardCapMs)
            } else {
                limits.sessionTimeoutMs
            }
            if (wall > hardline) return DeadlineReason.TOTAL
        }
        return null
    }
}
