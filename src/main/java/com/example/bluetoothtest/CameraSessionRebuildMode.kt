package com.example.bluetoothtest

/**
 * The camera session rebuild [mode] a policy entry asks for.
 */
data class CameraSessionRebuildMode(
    val mode: CameraRebuildMode,
) : DevicePolicyEffect {
    /**
     * Built from the enum name, so renaming a constant changes this text.
     */
    override fun describe(): String = "camera session rebuild: ${mode.name}"
}
