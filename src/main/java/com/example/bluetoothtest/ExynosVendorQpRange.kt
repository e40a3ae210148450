package com.example.bluetoothtest

/**
 * Device policy proposal: set the vendor QP-range keys on Exynos encoders.
 */
data object ExynosVendorQpRange : DevicePolicyEffect {
    /**
     * This only describes the effect; the object itself holds no keys or values.
     */
    override fun describe() = "proposal: vendor.sec-ext-enc-qp-range keys on Exynos encoders"
}
