package com.example.bluetoothtest

/**
 * A finding about an installed package, with where its evidence came from and the steps to dismantle it.
 */

data class KillerPackage(
    val packageName: String,
    val label: String,
    /** True = it blocks other apps. */
    val blocksApps: Boolean,
    /** Whether the finding is verified. */
    val verified: Boolean,
    /** Where the evidence came from. */
    val provenance: String,
    /** Dismantle steps, for display. */
    val steps: List<String>,
    /** Family key of the finding, if any. */
    val familyKey: String? = null,
)
