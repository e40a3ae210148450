package com.example.bluetoothtest

import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * Socket hygiene for the Wi-Fi Aware data path: [open] tracks every open
 * socket by owner so an owner's leftovers can be closed together.
 */
object AwareSockets {
    /** Open sockets → the owner that opened them. */
    private val open = ConcurrentHashMap<Closeable, Long>()

    /** Owners already closed; sockets tracked for them later are closed at once. */
    private val closedOwners = ConcurrentHashMap.newKeySet<Long>()

    fun openCount(): Int = open.size

    fun <T : Closeable> track(owner: Long, closeable: T): T {
        open[closeable] = owner
        // Insert before checking, so a socket tracked while closeGeneration runs is caught either
        // here or by its closeOwned scan.
        if (owner in closedOwners) close(closeable)
        return closeable
    }

    /** Close the owner's sockets and close any it tracks afterwards. */
    fun closeGeneration(owner: Long) {
        // Mark the owner before scanning so later track calls close at once; nothing ever removes
        // an owner from this set.
        closedOwners += owner
        closeOwned(owner)
    }

    fun close(c: Closeable?) {
        if (c == null) return
        // Untrack before closing; exceptions from close are ignored.
        open.remove(c)
        runCatching { c.close() }
    }

    /** Close this owner's open sockets, except [except]. */
    fun closeOwned(owner: Long, except: Closeable? = null) {
        // Collect into a list first so closing does not remove entries while the map is being
        // iterated; except is compared by identity.
        val stale = open.entries
            .filter { it.value == owner && it.key !== except }
            .map { it.key }
        stale.forEach { close(it) }
    }

    /** TCP options for an Aware data-path socket: TCP_NODELAY on, keepalive
     * off, 256 KiB send buffer. */
    fun applyOptions(socket: Socket) {
        socket.tcpNoDelay = true
        socket.keepAlive = false
        socket.sendBufferSize = 256 * 1024
    }

    /**
     * Is [remote] the expected peer? It must be an IPv6 address equal to
     * [expected], unscoped or scoped to [ifaceIndex].
     */
    fun isExpectedPeer(remote: InetAddress?, expected: Inet6Address, ifaceIndex: Int): Boolean {
        val r = remote as? Inet6Address ?: return false
        if (!Arrays.equals(r.address, expected.address)) return false
        // Scope 0 means unscoped; any other scope must equal the Aware interface index.
        val scope = r.scopeId
        return scope == 0 || scope == ifaceIndex
    }

    /** Scope a link-local address to [iface] for binding. */
    fun scopedLocal(linkLocal: Inet6Address, iface: NetworkInterface): Inet6Address =
        Inet6Address.getByAddress(null, linkLocal.address, iface)

    /**
     * Open a listen socket on [local]:[port] with reuse-addr and a periodic
     * soTimeout, so an accept loop wakes up regularly.
     */
    fun openServer(local: Inet6Address, port: Int): ServerSocket = ServerSocket().apply {
        reuseAddress = true
        try {
            bind(InetSocketAddress(local, port), 2) // listen backlog 2
        } catch (e: Exception) {
            runCatching { close() }
            throw e
        }
        // With soTimeout set, accept throws SocketTimeoutException every 500 ms instead of
        // blocking.
        soTimeout = 500 // ms
    }
}
