/*
 * Holds the auto-GATT switch and the registration threshold that the session compares against, and
 * builds them at startup. resolve() takes the enabled flag from FeatureCatalog, then picks
 * threshold and thresholdActive according to whether this is a benchmark launch.
 */
package com.example.bluetoothtest

import kotlin.ranges.coerceIn

/** Resolved through [FeatureCatalog]. */
data class CocAutoGattSettings(
    val enabled: Boolean = false,
    val threshold: Int = DEFAULT_THRESHOLD,
    val thresholdActive: Boolean = true,
) {
    companion object {
        const val PREF_ENABLED = "experimental_coc_auto_gatt"
        const val EXTRA_ENABLED = "test_coc_auto_gatt"
        const val EXTRA_THRESHOLD = "test_coc_gatt_threshold"
        const val DEFAULT_THRESHOLD = 12
        const val MIN_THRESHOLD = 1
        const val MAX_THRESHOLD = 64

        /**
         * Keeps the threshold within 1..64, so 0 becomes 1 and 100 becomes 64.
         */
        fun clampThreshold(value: Int): Int = value.coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)

        fun resolve(
            benchmarkLaunch: Boolean,
            extraEnabled: Boolean,
            extraThreshold: Int,
            storedEnabled: Boolean?,
            leakyStack: Boolean,
        ): CocAutoGattSettings {
            val enabled = FeatureCatalog.resolve(
                spec = ConnectivityFeatures.cocAutoGatt,
                benchmarkLaunch = benchmarkLaunch,
                extra = { extraEnabled },
                stored = { storedEnabled },
            )
            // A benchmark launch uses its clamped extra threshold with the threshold always active;
            // ordinary startup keeps the default threshold, active only on a leaky stack.
            return if (benchmarkLaunch) {
                // leakyStack is not consulted here, and thresholdActive keeps its default of true.
                // A requested threshold of 0 therefore yields an active threshold of 1.
                CocAutoGattSettings(
                    enabled = enabled,
                    threshold = clampThreshold(extraThreshold),
                )
            } else {
                // extraThreshold is unused here, so an ordinary start always compares against 12.
                CocAutoGattSettings(
                    enabled = enabled,
                    threshold = DEFAULT_THRESHOLD,
                    thresholdActive = leakyStack,
                )
            }
        }
    }
}
