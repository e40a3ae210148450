package com.example.bluetoothtest

object MeetBridge {

    /**
     * Callbacks the meet flow uses to reach the host; calls go only to the one registered in
     * [host].
     */
    interface Host {
        /** The current RDI bytes. */
        fun currentRdi(): ByteArray?

        /** Scan for the just-received payload and resolve it to a live node. */
        fun scan(payload: Bvmid2Payload, listener: ScanListener)

        /** Abort an in-flight scan. */
        fun cancelScan()

        /** The code prompt is shown to the user; no-op by default. */
        fun codeShown() {}

        /** Whether the peer is reachable without the screen. */
        fun reachableWithoutScreen(): Boolean

        /** The meet ended: release whatever the host held for it. */
        fun end()

        /** Place a call to [peer]; no-op by default. */
        fun callContact(peer: IdentityFingerprint) {}

        /** Reports the user's yes/no answer to the scan confirmation for [peer]. */
        fun scanConfirmed(peer: IdentityFingerprint, yes: Boolean)

        /** Begin one meet. */
        fun begin()
    }

    /** Why a scan attempt failed. */
    enum class Failure { NOT_READY, NOT_FOUND, COULD_NOT_CONNECT }

    /** The two-phase scan contract: searching, then found-or-failed. */
    interface ScanListener {
        /**
         * onSearching comes first, then exactly one of onReached or onFailed.
         */
        fun onSearching()
        fun onReached(peer: IdentityFingerprint, node: NodeId)
        fun onFailed(failure: Failure)
    }

    /** The registered meet host; null when none is registered. */
    @Volatile var host: Host? = null

    /**
     * Master gate: true only when bvmid2 naming, rotating discovery ids and BMH3
     * are all on and a [host] is registered.
     */
    fun available(): Boolean = available(
        NamingFeatures.bvmid2On(),
        RotatingDiscoveryFeature.enabled,
        Bmh3Feature.enabled,
        host != null,
    )

    /**
     * Pure form of the gate, so each flag can be passed in directly.
     */
    internal fun available(bvmid2: Boolean, rotatingIds: Boolean, bmh3: Boolean, hostRegistered: Boolean): Boolean =
        bvmid2 && rotatingIds && bmh3 && hostRegistered

    /** How long the initiator searches for the peer, scaled with the weak-pair reach. */
    fun searchMs(): Long = WeakPairReach.meetSearchMs(DebugTunables.weakPairReach)

    /** Wall-clock cap on the whole listen: at least [SCAN_LIMIT_MS], and 20s past the search. */
    fun scanLimitMs(): Long = maxOf(SCAN_LIMIT_MS, searchMs() + 20_000L)

    const val SEARCH_MS = 10_000L
    const val SCAN_LIMIT_MS = 30_000L
}
