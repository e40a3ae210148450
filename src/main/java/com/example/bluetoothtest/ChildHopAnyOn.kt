package com.example.bluetoothtest

/** Reports whether any Wi-Fi switch of the hub is on. */
internal class ChildHopAnyOn(private val receiver: WifiSwitchHub) : () -> Boolean {
    /**
     * This is read on each call, so it follows the hub's current switches.
     */
    override fun invoke(): Boolean = receiver.anyOn()
}
