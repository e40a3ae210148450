package com.example.bluetoothtest

/**
 * Viewer-side memory of one parent-loss moment: the failed parent, a copy of the media key and the
 * logical token. The key copy is zeroed when replaced or cleared. A single slot; the logical token
 * gates the hint.
 */
object ViewerRecoveryMemory {
    private var failedParent: NodeId? = null
    private var mediaKey: ByteArray? = null
    private var logical: Int = 0

    @Synchronized
    fun remember(parent: NodeId, key: ByteArray, logicalToken: Int) {
        // Zero the old copy before dropping its reference, so earlier key bytes are not left in
        // memory.
        ViewerRecoveryMemory.mediaKey?.fill(0)
        this.failedParent = parent
        // Keep a private copy, so zeroing it later never touches the caller's array.
        this.mediaKey = key.copyOf()
        this.logical = logicalToken
    }

    @Synchronized
    fun clear() {
        mediaKey?.fill(0)
        mediaKey = null
        failedParent = null
        logical = 0
    }

    /** Freshness token to advertise for `logicalToken` this instant, or null. */
    @Synchronized
    fun hint(logicalToken: Int, viewerRdi: ByteArray, routeToken: Int): ByteArray? {
        val parent = failedParent ?: return null
        val key = mediaKey ?: return null
        // Token 0 means cleared or never set, so it never matches. Any other mismatch belongs to a
        // different loss moment.
        if (logicalToken == 0 || logicalToken != logical) return null
        return RecoveryMatching.hintFor(key, parent, logicalToken, viewerRdi, routeToken)
    }
}
