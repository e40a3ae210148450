/*
 * Implements the Direct socket port with java.net sockets. Listening and outgoing sockets are
 * bound to the local Direct address with an ephemeral port. Accepted sockets are checked against
 * DirectAddressRules before options are applied. A socket that fails setup or is rejected is
 * closed before the exception or false result returns, so callers never hold it.
 */
package com.example.bluetoothtest

import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

/** Production [DirectSocketPort] over plain java.net sockets. */
object DirectSockets : DirectSocketPort {
    @Throws(IOException::class)
    override fun listen(local: DirectAddressRules.LocalAddress): ServerSocket =
        ServerSocket().apply {
            try {
                reuseAddress = true
                // Port 0 lets the system pick an ephemeral port, and the backlog of 4 caps
                // connections that are queued but not yet accepted.
                bind(InetSocketAddress(local.address, 0), 4)
            } catch (e: IOException) {
                runCatching { close() }
                throw e
            }
        }

    @Throws(SocketException::class)
    override fun admit(accepted: Socket, local: DirectAddressRules.LocalAddress): Boolean {
        val remote = accepted.inetAddress
        if (!DirectAddressRules.acceptRemote(local, remote)) {
            runCatching { accepted.close() }
            return false
        }
        AwareSockets.applyOptions(accepted)
        return true
    }

    @Throws(IOException::class)
    override fun connect(local: DirectAddressRules.LocalAddress, host: Inet4Address, port: Int): Socket {
        val socket = Socket()
        try {
            AwareSockets.applyOptions(socket)
            socket.bind(InetSocketAddress(local.address, 0))
            socket.connect(InetSocketAddress(host, port), 5000)
            return socket
        } catch (e: IOException) {
            runCatching { socket.close() }
            throw e
        }
    }
}
