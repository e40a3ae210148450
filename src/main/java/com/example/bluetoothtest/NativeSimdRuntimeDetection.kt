package com.example.bluetoothtest

/**
 * Device policy effect describing libaom's SIMD dispatch on AArch64.
 */
data object NativeSimdRuntimeDetection : DevicePolicyEffect {
    /**
     * Fixed text; this object performs no capability detection itself.
     */
    override fun describe(): String =
        "libaom: Armv8 NEON baseline, dotprod/i8mm/SVE only when AT_HWCAP reports them"
}
