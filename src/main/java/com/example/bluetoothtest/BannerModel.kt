/*
 * Pairs a banner's text with the ordered actions it offers.
 */
package com.example.bluetoothtest

data class BannerModel(
    val text: String,
    val actions: List<BannerAction>
)
