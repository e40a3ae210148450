/*
 * Implements every AwareLinkEvents callback with an empty body, so a subclass overrides only the
 * events it handles and every other event is dropped without effect. None of these defaults keeps
 * state, reads its generation argument or touches the objects passed in, including the sockets
 * given to onSocketAccepted and onConnected. Any check of whether an event belongs to the current
 * generation is left to the overriding subclass.
 */
package com.example.bluetoothtest

import java.net.Socket

/**
 * No-op defaults: implementations override only the events they care about.
 */
open class AwareLinkEventsAdapter : AwareLinkEvents {
    override fun onAttached(gen: Long) {}
    override fun onAttachFailed(gen: Long, reason: AttachFailure) {}
    override fun onSessionStarted(gen: Long) {}
    override fun onSessionFailed(gen: Long, reason: String, local: Boolean) {}
    override fun onSessionTerminated(gen: Long) {}
    override fun onPeerDiscovered(gen: Long, peer: AwarePeer) {}
    override fun onMessage(gen: Long, peer: AwarePeer, bytes: ByteArray) {}
    override fun onNetworkAvailable(gen: Long) {}
    override fun onDataPathReady(gen: Long, info: AwareDataPathInfo) {}
    override fun onNetworkUnavailable(gen: Long, elapsedMs: Long, timedOut: Boolean) {}
    override fun onNetworkLost(gen: Long) {}
    override fun onAwareDown(gen: Long, reason: AwareDownReason) {}
    override fun onServerListening(gen: Long) {}
    override fun onServerFailed(gen: Long, reason: String) {}
    override fun onSocketAccepted(gen: Long, socket: Socket, ordinal: Int, acceptedAtNs: Long) {}
    override fun onSocketRejected(gen: Long, reason: String) {}
    override fun onConnected(gen: Long, socket: Socket, connectedAtNs: Long) {}
    override fun onConnectFailed(gen: Long, reason: String, refusedOnly: Boolean) {}
}
