/*
 * Callbacks a bearer reports through, each carrying a generation number: host readiness and
 * joining, accepted, rejected or outgoing sockets, connect failures that say whether a retry fits,
 * and terminal failure or loss.
 */
package com.example.bluetoothtest

import java.net.Socket

interface BearerEvents {
    fun onHostReady(generation: Long, frequencyMhz: Int, ownIpv4: ByteArray, port: Int)
    fun onJoined(generation: Long, freqMhz: Int?)
    fun onSocketAccepted(generation: Long, socket: Socket, socketIndex: Int, connectedAtNanos: Long)
    fun onSocketRejected(generation: Long, reason: String)
    fun onConnected(generation: Long, socket: Socket, connectedAtNanos: Long)
    fun onConnectFailed(generation: Long, reason: String, retryable: Boolean)
    fun onFailed(gen: Long, failure: BearerFailure)
    fun onLost(gen: Long, reason: AwareDownReason)
}
