/*
 * Immutable snapshot of an enabled flag, hint text and an optional banner.
 */
package com.example.bluetoothtest

data class ComposerModel(
    val enabled: Boolean,
    val hint: String,
    val banner: BannerModel?,
)
