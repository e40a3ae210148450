package com.example.bluetoothtest

/**
 * The outcome of a relay request is to keep searching, forward to a next hop, or refuse.
 */
internal sealed class RelayAdmission {
    class Search(val target: ByteArray, val budget: Int) : RelayAdmission()
    class Accept(val nextHop: BleL2capPeer, val nextBudget: Int, val hopPrefix: ByteArray?, val rotating: Boolean = false) : RelayAdmission()
    class Refuse(val reason: RelaySetupFailure) : RelayAdmission()
}
