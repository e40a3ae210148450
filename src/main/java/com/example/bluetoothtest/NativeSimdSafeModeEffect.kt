/*
 * Supplies a fixed, human-readable description of the native SIMD safe-mode relaunch policy.
 */
package com.example.bluetoothtest

data object NativeSimdSafeModeEffect : DevicePolicyEffect {
    override fun describe(): String =
        "relaunch with AOM_SIMD_CAPS_MASK=0x3 (NEON, CRC32) after a native crash within 10 s of encoder init"
}
