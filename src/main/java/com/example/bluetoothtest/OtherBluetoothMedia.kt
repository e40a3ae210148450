package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicInteger

/** Is other Bluetooth activity on this device likely competing for air? */
object OtherBluetoothMedia {
    /** Manual relays running right now. */
    private val manualRelays = AtomicInteger(0)
    /**
     * This process-wide count relies on every start being matched by one stop.
     */
    fun manualRelayStarted() { manualRelays.incrementAndGet() }
    /**
     * The count is not clamped, and forCall treats zero or below as no manual relay.
     */
    fun manualRelayStopped() { manualRelays.decrementAndGet() }

    /** True when any hop, stream link, relay duty or manual relay is active. */
    fun forCall(
        liveHops: Int,
        streamSendLinks: Int,
        streamReceiveLinks: Int,
        relayDuty: Boolean,
        manualRelays: Int,
    ): Boolean = liveHops > 0 || streamSendLinks > 0 || streamReceiveLinks > 0 ||
        relayDuty || manualRelays > 0

    /** Production callers read the live device observables. */
    fun forCall(relayDuty: Boolean): Boolean = forCall(
        liveHops = HopLinks.liveCount(),
        streamSendLinks = BluetoothTransportOption.entries.sumOf(NodeLinkLoad::sendLinks),
        streamReceiveLinks = BluetoothTransportOption.entries.sumOf(NodeLinkLoad::receiveLinks),
        relayDuty = relayDuty,
        manualRelays = manualRelays.get(),
    )
}
