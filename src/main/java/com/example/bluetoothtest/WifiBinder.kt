package com.example.bluetoothtest

import java.net.Socket

/**
 * Role-specific binding of a freshly opened Wi-Fi socket.
 */
interface WifiBinder {
    /**
     * Guest side: bind on a freshly connected [socket]; [connectedAtNs] is the
     * connect instant.
     */
    fun guest(
        socket: Socket,
        connectedAtNs: Long,
        uw: ByteArray,
        ticket: ByteArray,
        ready: Bwf.Ready,
    ): WifiBinding.GuestResult

    /**
     * Host side: bind on a freshly accepted [socket]; [acceptedAtNs] is the
     * accept instant, and [gate] checks the ticket.
     */
    fun host(
        socket: Socket,
        acceptedAtNs: Long,
        uw: ByteArray,
        gate: TicketGate,
        ticket: ByteArray,
        ready: Bwf.Ready,
    ): WifiBinding.HostResult
}
