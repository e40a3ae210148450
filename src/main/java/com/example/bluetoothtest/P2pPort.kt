package com.example.bluetoothtest

/** The Wi-Fi P2P framework calls, behind an interface. */
interface P2pPort {

    /** Open the P2P channel. False when none can be opened. */
    fun open(onChannelLost: () -> Unit): Boolean

    fun closeChannel()

    fun createGroup(ssid: String, psk: String, frequencyMhz: Int, done: (P2pResult) -> Unit)

    /** Join as client. */
    fun connect(ssid: String, psk: String, frequencyMhz: Int, done: (P2pResult) -> Unit)

    fun removeGroup(done: (P2pResult) -> Unit)

    /**
     * Null means no group was reported, and readGroup then consults requestConnection.
     */
    fun requestGroup(done: (P2pGroup?) -> Unit)

    /**
     * Null means no connection info, which readGroup reports as Unknown(false).
     */
    fun requestConnection(done: (P2pConnection?) -> Unit)

    fun requestDeviceName(done: (String?) -> Unit)

    /** Addresses on this device's own P2P interfaces. */
    fun localAddresses(): List<DirectAddressRules.LocalAddress>
}
