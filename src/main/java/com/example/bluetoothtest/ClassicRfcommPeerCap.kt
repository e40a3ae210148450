package com.example.bluetoothtest

/**
 * Policy effect limiting how many distinct BR/EDR peers may hold an open
 * RFCOMM link at the same time.
 */
data class ClassicRfcommPeerCap(val maxPeers: Int) : DevicePolicyEffect {
    /**
     * Text only; admission reads the configured switch, not this number, when enforcing.
     */
    override fun describe(): String =
        "Classic RFCOMM admission: at most $maxPeers distinct peers"
}
