package com.example.bluetoothtest

import java.net.Socket

/**
 * The Aware link's event sink. Every event carries the generation it belongs
 * to.
 */
interface AwareLinkEvents {
    // Lifecycle.
    fun onAttached(gen: Long)
    /**
     * Every callback takes gen first so a receiver can tell events of an older attach from current
     * ones.
     */
    fun onAttachFailed(gen: Long, reason: AttachFailure)
    fun onSessionStarted(gen: Long)
    fun onSessionFailed(gen: Long, reason: String, local: Boolean)
    fun onSessionTerminated(gen: Long)
    fun onPeerDiscovered(gen: Long, peer: AwarePeer)
    fun onMessage(gen: Long, peer: AwarePeer, bytes: ByteArray)
    fun onNetworkAvailable(gen: Long)
    /** The data path came up; [info] describes it. */
    fun onDataPathReady(gen: Long, info: AwareDataPathInfo)
    /**
     * One callback covers both cases; timedOut tells a timeout apart from other unavailability.
     */
    fun onNetworkUnavailable(gen: Long, elapsedMs: Long, timedOut: Boolean)
    fun onNetworkLost(gen: Long)

    // Loss.
    /** Wi-Fi Aware lost for generation [gen], for [reason]. */
    fun onAwareDown(gen: Long, reason: AwareDownReason)

    // Server / accept.
    fun onServerListening(gen: Long)
    fun onServerFailed(gen: Long, reason: String)
    fun onSocketAccepted(gen: Long, socket: Socket, ordinal: Int, acceptedAtNs: Long)
    fun onSocketRejected(gen: Long, reason: String)

    // Connect.
    fun onConnected(gen: Long, socket: Socket, connectedAtNs: Long)
    /**
     * Failures carry a text reason plus a flag for the refused-only case.
     */
    fun onConnectFailed(gen: Long, reason: String, refusedOnly: Boolean)
}
