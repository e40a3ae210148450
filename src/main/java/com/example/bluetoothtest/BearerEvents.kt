package com.example.bluetoothtest

import java.net.Socket

/**
 * Every callback carries gen, so events from different bearer generations can be told apart.
 */
interface BearerEvents {
    fun onHostReady(gen: Long, freqMhz: Int, ipv4: ByteArray, port: Int)
    fun onJoined(gen: Long, freqMhz: Int?)
    fun onSocketAccepted(gen: Long, socket: Socket, ordinal: Int, acceptedAtNs: Long)
    fun onSocketRejected(gen: Long, reason: String)
    fun onConnected(gen: Long, socket: Socket, connectedAtNs: Long)
    fun onConnectFailed(gen: Long, reason: String, refusedOnly: Boolean)
    fun onFailed(gen: Long, failure: BearerFailure)
    fun onLost(gen: Long, reason: AwareDownReason)
}
