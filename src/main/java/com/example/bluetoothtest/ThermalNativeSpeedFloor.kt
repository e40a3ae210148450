package com.example.bluetoothtest

/**
 * Policy effect that sets a libaom cpu-used floor at MODERATE and at SEVERE thermal status.
 */
data class ThermalNativeSpeedFloor(
    val moderateCpuUsed: Int,
    val severeCpuUsed: Int,
) : DevicePolicyEffect {
    /**
     * Both values are passed through as given, with no check on their order.
     */
    override fun describe(): String =
        "libaom cpu-used floor $moderateCpuUsed at MODERATE and $severeCpuUsed at SEVERE"
}
