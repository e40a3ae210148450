package com.example.bluetoothtest

/**
 * Fleet defaults for the Wi-Fi link layer. Wider reach and direct only
 * apply while the carrier switch is on.
 */
object DefaultWifiSwitches : WifiSwitchSource {
    /**
     * The carrier is read once so all three fields agree; wider reach and direct are forced off
     * while it is off.
     */
    override fun read(): WifiSwitches =
        DebugTunables.wifiCarrier.let { carrier ->
            WifiSwitches(
                carrier = carrier,
                widerReach = carrier && DebugTunables.wifiWiderReach,
                direct = carrier && DebugTunables.wifiDirect,
            )
        }
}
