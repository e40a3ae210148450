package com.example.bluetoothtest

import java.net.Inet4Address
import java.net.InetAddress
import kotlin.math.min

/**
 * The netting arithmetic of a Wi-Fi-Direct call link, as pure functions of plain data so a
 * bug here is a unit-test failure, not a P2P-group reproducer.
 */
object DirectAddressRules {
    /**
     * One IPv4 address on one interface, with its prefix length, which [InetAddress] does
     * not carry.
     */
    data class LocalAddress(
        val interfaceName: String,
        val address: Inet4Address,
        val prefixLength: Int,
    )

    /**
     * Our address on the group's interface. Null when no group interface is known or none
     * of [candidates] is on it.
     */
    fun hostAddress(candidates: List<LocalAddress>, groupInterface: String?): LocalAddress? {
        /**
         * Unlike groupAddress, this never guesses: without a named interface there is no host
         * address.
         */
        if (groupInterface == null) return null
        return candidates.firstOrNull { it.interfaceName == groupInterface }
    }

    /**
     * Our address on the group link: on the interface the platform named when it is known,
     * otherwise on a P2P interface that was not there before the join.
     */
    fun groupAddress(
        candidates: List<LocalAddress>,
        groupInterface: String?,
        interfacesBefore: Set<String>,
    ): LocalAddress? {
        return if (groupInterface != null) {
            // The platform named the group's interface: take the address on it.
            candidates.firstOrNull { it.interfaceName == groupInterface }
        } else {
            // Still guessing from before/after: require an interface this JOIN created.
            candidates.firstOrNull {
                // Without the before-set check, a P2P interface left from an earlier group could
                // be taken for this one. The mark test is case-sensitive.
                it.interfaceName.contains(IFACE_MARK) && it.interfaceName !in interfacesBefore
            }
        }
    }

    /**
     * Is [host] reachable on the [joined] link — inside its subnet, and not our own address?
     */
    fun credsOnLink(joined: LocalAddress, host: Inet4Address): Boolean =
        host != joined.address &&
            OfflineAppSharePolicy.sameSubnet(
                joined.address, joined.prefixLength, host,
            )

    /**
     * Does any OTHER interface in [all] share a network with [joined], by the smaller
     * prefix of the two?
     */
    fun subnetOverlap(joined: LocalAddress, all: List<LocalAddress>): Boolean {
        return all.any {
            it.interfaceName != joined.interfaceName && sameNetwork(joined, it)
        }
    }

    /**
     * Is [ipv4] an RFC 1918 private address (10/8, 172.16/12, 192.168/16)?
     */
    fun credsAddressOk(ipv4: ByteArray): Boolean {
        // Anything not four bytes, such as a 16-byte IPv6 address, is refused.
        if (ipv4.size != 4) return false
        // Kotlin bytes are signed: without the mask, 192 would read as -64 and fail every range
        // test.
        val o0 = ipv4[0].toInt() and 0xFF
        val o1 = ipv4[1].toInt() and 0xFF
        return o0 == 10 ||
            (o0 == 172 && o1 in 16..31) ||
            (o0 == 192 && o1 == 168)
    }

    /** Are two addresses in the same network, by the smaller prefix of the two? */
    private fun sameNetwork(a: LocalAddress, b: LocalAddress): Boolean {
        val prefix = min(a.prefixLength, b.prefixLength)
        // A prefix outside 0..32 counts as no shared network, not as an error.
        if (prefix !in 0..32) return false
        var bits = prefix
        for (i in 0 until 4) {
            // Once the prefix bits are used up, the remaining octets are ignored. A /0 prefix
            // matches every address.
            if (bits <= 0) return true
            // For a partial octet, bits=4 gives the mask 0xF0, so only its top four bits are
            // compared.
            val mask = if (bits >= 8) 0xFF else (0xFF shl (8 - bits)) and 0xFF
            if ((a.address.address[i].toInt() and mask) !=
                (b.address.address[i].toInt() and mask)
            ) return false
            bits -= 8
        }
        return true
    }

    /** Accepts an IPv4 [remote] inside [local]'s subnet; our own address is never accepted. */
    fun acceptRemote(local: LocalAddress, remote: java.net.InetAddress): Boolean {
        // IPv6 remotes are always refused.
        val v4 = remote as? Inet4Address ?: return false
        if (v4 == local.address) return false
        return OfflineAppSharePolicy.sameSubnet(
            local.address, local.prefixLength, v4,
        )
    }

    private const val IFACE_MARK = "p2p"
}
