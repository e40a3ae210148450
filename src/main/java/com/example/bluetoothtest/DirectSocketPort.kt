package com.example.bluetoothtest

import java.io.IOException
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

/** Socket operations used on a Direct network. */
interface DirectSocketPort {
    /** Bound to the given Direct address with an ephemeral port. */
    @Throws(IOException::class)
    fun listen(local: DirectAddressRules.LocalAddress): ServerSocket

    /**
     * Accepts only remotes allowed by [DirectAddressRules] for the bound Direct network.
     * Rejected sockets are closed and never handed onward.
     */
    @Throws(SocketException::class)
    fun admit(accepted: Socket, local: DirectAddressRules.LocalAddress): Boolean

    /**
     * Connects from a socket bound to the local Direct address before connect,
     * so lower layers cannot select another interface.
     */
    @Throws(IOException::class)
    fun connect(local: DirectAddressRules.LocalAddress, host: Inet4Address, port: Int): Socket
}
