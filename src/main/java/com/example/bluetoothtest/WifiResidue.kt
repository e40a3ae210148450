/*
 * Holds the live counts of Wi-Fi Aware attaches, Aware networks, Wi-Fi sockets and Direct groups
 * as one value.
 */
package com.example.bluetoothtest

/** Live attach/network/socket/group counts. */
data class WifiResidue(val awareAttach: Int, val awareNetworks: Int, val wifiSockets: Int, val directGroups: Int) {
    /**
     * A single nonzero count, such as one open socket, makes this false.
     */
    val clear: Boolean get() = awareAttach == 0 && awareNetworks == 0 && wifiSockets == 0 && directGroups == 0
}
