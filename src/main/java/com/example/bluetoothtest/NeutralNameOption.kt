/*
 * Sets the preference key and launch extras for the neutral Bluetooth name option and describes it
 * as a FeatureSpec that defaults on.
 */
package com.example.bluetoothtest

object NeutralNameOption {
    const val PREF = "neutral_bluetooth_name"
    const val EXTRA = "test_neutral_bluetooth_name"
    const val EXTRA_ALIAS = "test_rotating_neutral_name"
    val spec =
        FeatureSpec(
            prefKey = PREF,
            id = PREF,
            defaultEnabled = true,
            benchmarkExtra = EXTRA,
            group = "connectivity",
            extraAliases = listOf(EXTRA_ALIAS),
        )
}
