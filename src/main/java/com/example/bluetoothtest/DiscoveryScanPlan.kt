/*
 * Maps scan preferences to a scan mode, a filter list and a settings spec.
 */
package com.example.bluetoothtest

/**
 * Converts independent user preferences into BLE scan filters and settings.
 */
object DiscoveryScanPlan {
    const val MODE_LOW_POWER = 0
    const val MODE_BALANCED = 1
    const val MODE_LOW_LATENCY = 2
    const val PHY_LE_1M = 1

    /**
     * Low latency wins over low power; with neither set, (false, false) gives MODE_BALANCED, 1.
     */
    fun mode(startLowLatency: Boolean, lowPower: Boolean): Int = when {
        startLowLatency -> MODE_LOW_LATENCY
        lowPower -> MODE_LOW_POWER
        else -> MODE_BALANCED
    }

    fun filters(
        software: Boolean,
        compact: Boolean,
        pc: Boolean,
    ): List<ScanFilterSpec> = if (software) emptyList() else buildList {
        add(ScanFilterSpec.ServiceUuid(BleL2capControlProtocol.SERVICE_UUID))
        if (compact) {
            add(ScanFilterSpec.ServiceUuid(
                CompactDiscoveryAnnouncement.FILTER_UUID,
                CompactDiscoveryAnnouncement.FILTER_MASK,
            ))
        }
        if (pc) add(ScanFilterSpec.ServiceDataAny(PcAnnouncement.UUID))
    }

    fun settings(
        mode: Int,
        le1mOnly: Boolean,
        pcExtended: Boolean,
    ): ScanSettingsSpec = if (pcExtended) {
        ScanSettingsSpec(mode, legacy = false, phy = PHY_LE_1M)
    } else if (le1mOnly) {
        ScanSettingsSpec(mode, legacy = true, phy = PHY_LE_1M)
    } else {
        ScanSettingsSpec(mode, legacy = null, phy = null)
    }
}
