package com.example.bluetoothtest

/**
 * Tracks which peers' chat threads are open and derives a [ChatInterest]
 * per peer from explicit transitions: thread open -> OPEN; app in
 * foreground (when [ChatSessionPolicy.joinWhenForeground]) -> FOREGROUND;
 * within [ChatSessionPolicy.leftGraceMs] after the last interest -> LINGER;
 * otherwise NONE. The linger window is short (default 2 min).
 */
class ChatPresence(
    private val nowMs: () -> Long,
    private val policy: ChatSessionPolicy = ChatSessionPolicy(),
) {
    @Volatile private var appForeground: Boolean = false
    // When the app last went to background - LINGER is measured from the
    // moment interest left.
    @Volatile private var foregroundLostMs: Long = 0L

    private class Entry(var open: Boolean, var openedMs: Long, var leftMs: Long)
    private val entries = HashMap<String, Entry>() // key = hex NodeId

    fun setAppForeground(foreground: Boolean) {
        /**
         * Only a foreground-to-background change records the time, so repeated background calls
         * keep the first moment interest left. The value stays 0 until the app first goes to
         * background.
         */
        if (this.appForeground && !foreground) foregroundLostMs = nowMs()
        this.appForeground = foreground
    }

    fun getAppForeground(): Boolean = appForeground

    @Synchronized
    fun threadOpened(peer: NodeId) {
        val now = nowMs()
        val e = entries.getOrPut(peer.toString()) { Entry(open = false, openedMs = now, leftMs = 0L) }
        // Opening a thread that is already open keeps the first opening time.
        if (!e.open) e.openedMs = now
        e.open = true
    }

    @Synchronized
    fun threadClosed(peer: NodeId) {
        // Closing a peer that was never opened does nothing. Closing twice keeps the first leave
        // time.
        val e = entries[peer.toString()] ?: return
        if (e.open) {
            e.open = false
            e.leftMs = nowMs()
        }
    }

    @Synchronized
    fun openPeers(): List<NodeId> =
        entries.filterValues { it.open }.keys.map { NodeId.fromBytes(it.hexToBytes()) }

    @Synchronized
    fun openedAtMs(peer: NodeId): Long? = entries[peer.toString()]?.takeIf { it.open }?.openedMs

    /** Newest moment this peer was "in the chat", active or lingering,
        with the given foreground policy applied. */
    @Synchronized
    fun lastInterestMs(peer: NodeId, foregroundCounts: Boolean = true): Long {
        val now = nowMs()
        val e = entries[peer.toString()]
        if (e != null && e.open) return now
        val joinsByScreen = policy.joinWhenForeground && foregroundCounts
        val screenInterest = if (joinsByScreen) {
            // FOREGROUND (now) vs LINGER (since backgrounding): the newer moment.
            if (appForeground) return now
            foregroundLostMs
        } else 0L
        // A value of 0 means no interest was ever recorded. For example, if the thread was left at
        // 10_000 and the app backgrounded at 25_000, this returns 25_000.
        return maxOf(e?.leftMs ?: 0L, screenInterest)
    }

    @Synchronized
    fun interest(peer: NodeId): ChatInterest {
        val now = nowMs()
        val e = entries[peer.toString()]
        if (e != null && e.open) return ChatInterest.OPEN
        if (policy.joinWhenForeground && appForeground) return ChatInterest.FOREGROUND
        val lastInterestMs = lastInterestMs(peer)
        // The > 0 check keeps a peer with no recorded interest out of LINGER. With the default
        // 120_000 grace and a leave at 10_000, the peer is LINGER up to 130_000 inclusive and NONE
        // after that.
        if (lastInterestMs > 0 && now - lastInterestMs <= policy.leftGraceMs) return ChatInterest.LINGER
        return ChatInterest.NONE
    }

    @Synchronized
    fun clear() = entries.clear()
}
