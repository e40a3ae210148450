package com.example.bluetoothtest

/**
 * Records whether a child link carried data while the parent link was up.
 */
object DualRoleProbeLog : DevicePolicyEffect {
    /**
     * Description only; this object holds no state.
     */
    override fun describe(): String = "log whether a child link carried data while the parent link was up"
}
