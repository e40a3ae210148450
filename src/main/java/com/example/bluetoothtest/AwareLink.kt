package com.example.bluetoothtest

/**
 * The Wi-Fi Aware transport seam. Per-link operations are issued on the
 * transport's current [generation].
 */
interface AwareLink {
    /** The current attach generation. */
    val generation: Long

    /** Capability summary of the current session. */
    val caps: AwareCapsSummary

    /** Number of network callbacks currently registered. */
    val registeredNetworkCallbacks: Int

    /** Attach a Wi-Fi Aware session. */
    fun acquire()

    /**
     * Adopt existing publish/subscribe sessions. The default adopts nothing
     * and returns false.
     */
    fun adoptSessions(publish: Any?, subscribe: Any?): Boolean = false

    /** Wrap a native peer [handle]; the default uses ordinal 0. */
    fun peerFor(handle: Any): AwarePeer = AwarePeer(0, handle)

    /** Issue a publish for [serviceName]. */
    fun publish(serviceName: String, ttlSec: Int, icm: Boolean)

    /** Subscribe to [serviceName], as [publish] does. */
    fun subscribe(serviceName: String, ttlSec: Int, icm: Boolean)

    /** Request the initiator side of a data path to [peer]. True if requested. */
    fun requestInitiator(peer: AwarePeer, pmk: ByteArray, timeoutMs: Int): Boolean

    /** Request the responder side of a data path for [peer] on [port]. True if requested. */
    fun requestResponder(peer: AwarePeer, pmk: ByteArray, port: Int, timeoutMs: Int): Boolean

    /** Send [bytes] to [peer]. True if queued. */
    fun sendMessage(peer: AwarePeer, bytes: ByteArray): Boolean

    /** Listen on [port] over the data path described by [info]. */
    fun listen(info: AwareDataPathInfo, port: Int, maxAccepts: Int, windowMs: Int)

    /** Connect over the data path described by [info]. */
    fun connect(info: AwareDataPathInfo, connectTimeoutMs: Int, windowMs: Int)

    /** Hand the link off; later loss is reported to [lossListener]. */
    fun handOff(lossListener: (AwareDownReason) -> Unit): Boolean

    /** Tear the link down. */
    fun close(reason: String)
}
