/*
 * Decides whether the BLE control link stays quiet, skipping its priority, PHY and MTU requests,
 * when a debug switch is on and the ACL is fresh, and formats the log line for that skip.
 */
package com.example.bluetoothtest

object PsmReadLinkQuiet {

    fun appliesTo(switchOn: Boolean, freshAcl: Boolean): Boolean =
        switchOn && freshAcl

    fun enabled(freshAcl: Boolean): Boolean =
        appliesTo(DebugTunables.psmReadLinkQuiet, freshAcl)

    data class Requests(val priority: Boolean, val phy: Boolean, val mtu: Boolean)

    /**
     * Only a quiet link with an unknown PSM skips all three; otherwise priority and PHY are
     * requested, and MTU only when primeMtu is set.
     */
    fun requests(quiet: Boolean, knownPsm: Boolean, primeMtu: Boolean): Requests = if (quiet && !knownPsm) {
        Requests(priority = false, phy = false, mtu = false)
    } else {
        Requests(priority = true, phy = true, mtu = primeMtu)
    }

    fun line(peerSuffix: String?): String =
        "BENCHMARK psm_read_link_quiet: link=ble-control | event=skip | " +
            "peer=...${peerSuffix ?: "?"} | priority=skipped | phy=skipped | mtu=skipped"
}
