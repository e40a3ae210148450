/*
 * Holds Opus encoder options and decides whether native Opus is enabled. lossPercent is checked at
 * construction, and fecLossPercent folds the fec flag into it, giving -1 when FEC is off.
 */
package com.example.bluetoothtest

data class NativeOpusSettings(
    val fec: Boolean = true,
    val lossPercent: Int = DEFAULT_LOSS_PERCENT,
    val dtx: Boolean = false,
) {
    init {
        require(lossPercent in 0..100) { "Opus loss hint must be 0-100%" }
    }

    val fecLossPercent: Int
        get() = if (fec) lossPercent else -1

    companion object {
        const val EXTRA_ENABLED = "test_call_native_opus"
        const val PREF_ENABLED = "feature_native_opus"
        const val DEFAULT_LOSS_PERCENT = 10

        fun resolveEnabled(
            benchmarkLaunch: Boolean,
            extra: (String) -> Boolean,
            stored: (String) -> Boolean?,
        ): Boolean = FeatureCatalog.resolve(
            ConnectivityFeatures.nativeOpus,
            benchmarkLaunch,
            extra,
            stored,
        )
    }
}
