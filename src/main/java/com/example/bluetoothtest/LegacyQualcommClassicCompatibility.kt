/*
 * Reports whether a classic RFCOMM link on a device with these traits gets the
 * balanced-viewer-scan effect from its family policy.
 */
package com.example.bluetoothtest

object LegacyQualcommClassicCompatibility {
    fun matches(
        transport: BluetoothTransportOption,
        fingerprint: DeviceTraits,
    ): Boolean {
        if (transport != BluetoothTransportOption.CLASSIC_RFCOMM) return false
        val policy = DeviceFamilyPolicy.resolve(fingerprint)
        // Only entries without a component count, and any matching effect among them gives true.
        return policy.active
            .filter { it.component == null }
            .flatMap { it.effects }
            .filterIsInstance<ClassicSourceBalancedViewerScan>()
            .any()
    }
}
