package com.example.bluetoothtest

/**
 * A point-in-time read of [CarrierSet]. [sendCarrier]/[acceptCarrier] are node handles;
 * they are -1 when no node is open.
 */
data class CarrierSnapshot(
    val callActive: Boolean,
    val sendCarrier: Int,
    val acceptCarrier: Int,
    val liveCount: Int,
    val kinds: Map<Int, CarrierKind>,
    val stats: Map<Int, CarrierStats>,
    val fallbackCount: Int,
    val heldCount: Int,
    val switchedOff: Boolean,
    val ended: Boolean,
    val endDeferred: Boolean,
) {
    /**
     * Handle -1 or an unknown handle falls back to BLUETOOTH, so EMPTY reports Bluetooth kinds.
     */
    val sendKind: CarrierKind get() = kinds[sendCarrier] ?: CarrierKind.BLUETOOTH
    val acceptKind: CarrierKind get() = kinds[acceptCarrier] ?: CarrierKind.BLUETOOTH
    val hasWifiCarrier: Boolean get() = kinds.values.any { it.isWifi }

    /** True when at least one node is not a Wi-Fi carrier. */
    val bluetoothAlive: Boolean
        get() = kinds.values.any { !it.isWifi }

    companion object {
        /**
         * No call, both handles -1 and no kinds, so hasWifiCarrier and bluetoothAlive are both
         * false.
         */
        val EMPTY = CarrierSnapshot(false, -1, -1, 0, emptyMap(), emptyMap(), 0, 0, false, false, false)
    }
}
