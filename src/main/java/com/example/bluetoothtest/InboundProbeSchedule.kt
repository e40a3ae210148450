package com.example.bluetoothtest

/**
 * Pure schedule + flow-control arithmetic for the inbound probe: when the next
 * dial is due, when to rescan, how many bytes may be offered, and the write
 * chunk size.
 */
internal object InboundProbeSchedule {
    /**
     * Consecutive connect timeouts after which the sweep escalates to a rescan.
     */
    const val RESCAN_AFTER_CONNECT_TIMEOUTS = 2

    /**
     * Milliseconds until the next dial is due, or null when the dial budget in
     * [config] is spent. [doneDials] counts completed dials; the first dial is
     * immediate, later ones wait the configured gap.
     */
    fun nextDelayMs(config: InboundProbeConfig, doneDials: Int): Long? = when {
        // This is checked before the zero case, so a budget of zero dials yields null rather than
        // an immediate dial.
        doneDials >= config.dials -> null
        doneDials == 0 -> 0L
        else -> config.gapMs
    }

    /**
     * Whether [consecutiveConnectTimeouts] connect timeouts in a row justify a
     * rescan.
     */
    fun shouldRescan(consecutiveConnectTimeouts: Int): Boolean =
        consecutiveConnectTimeouts >= RESCAN_AFTER_CONNECT_TIMEOUTS

    /**
     * Flow control: bytes allowed after [elapsedMs] at an offered rate of [kbps].
     */
    fun allowedBytes(kbps: Int, elapsedMs: Long): Long = kbps * elapsedMs / 8

    /** The writer's chunk size for a negotiated [mtu]: the ATT payload (mtu less
     *  the 3-byte header), clamped to [MIN_CHUNK]..[MAX_CHUNK]. */
    fun chunkBytes(mtu: Int): Int = (mtu - 3).coerceIn(MIN_CHUNK, MAX_CHUNK)

    /**
     * The floor is the payload of the default 23-byte MTU. For example, mtu 23 gives 20, mtu 185
     * gives 182, and mtu 517 clamps to 244.
     */
    const val MIN_CHUNK = 20
    const val MAX_CHUNK = 244
}
