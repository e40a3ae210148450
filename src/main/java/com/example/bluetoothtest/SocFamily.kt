/*
 * System-on-chip vendor families, with UNKNOWN as the fallback value.
 */
package com.example.bluetoothtest

/** SoC 厂商族 */
enum class SocFamily {
    QUALCOMM,
    EXYNOS,
    MEDIATEK,
    TENSOR,
    UNISOC,
    UNKNOWN,
}
