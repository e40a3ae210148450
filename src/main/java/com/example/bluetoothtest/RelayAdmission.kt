/*
 * Outcome of admitting a relay: keep searching toward a target, accept through a peer with the
 * hops remaining, or refuse with a reason.
 */
package com.example.bluetoothtest

sealed class RelayAdmission {
    class Search(val target: ByteArray, val hopsBefore: Int) : RelayAdmission()
    class Accept(val peer: BleL2capPeer, val hopsRemaining: Int, val targetHandle6: ByteArray?, val rotatingMode: Boolean = false) : RelayAdmission()
    class Refuse(val reason: RelaySetupFailure) : RelayAdmission()
}
