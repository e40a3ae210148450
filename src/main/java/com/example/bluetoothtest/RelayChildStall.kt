package com.example.bluetoothtest

/**
 * Process-wide holdoffs. Stalls and refusals are kept in separate holdoffs so
 * they do not share one window.
 */
internal object RelayChildStall {
    /**
     * Shared by every policy built with the default arguments.
     */
    val holdoff = RelayStallHoldoff()
    val refusalHoldoff = RelayStallHoldoff()
}
