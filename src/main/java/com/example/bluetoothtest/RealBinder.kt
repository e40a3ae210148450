/*
 * Passes every host and guest call, with its arguments unchanged, straight to WifiBinding and
 * returns that result; RealWifiEnv.binder() hands out this object as the WifiBinder.
 */
package com.example.bluetoothtest

import java.net.Socket

/** Production binder bindings. */
object RealBinder : WifiBinder {
    override fun host(
        socket: Socket,
        acceptedAtNs: Long,
        uw: ByteArray,
        gate: TicketGate,
        ticket: ByteArray,
        ready: Bwf.Ready,
    ): WifiBinding.HostResult = WifiBinding.host(socket, acceptedAtNs, uw, gate, ticket, ready)

    override fun guest(
        socket: Socket,
        connectedAtNs: Long,
        uw: ByteArray,
        ticket: ByteArray,
        ready: Bwf.Ready,
    ): WifiBinding.GuestResult = WifiBinding.guest(socket, connectedAtNs, uw, ticket, ready)
}
