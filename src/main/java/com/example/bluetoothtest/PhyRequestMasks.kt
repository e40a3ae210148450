package com.example.bluetoothtest

/**
 * Bir PHY isteğinin üç sayısı: tx maskesi, rx maskesi ve seçenek.
 */
data class PhyRequestMasks(
    val txMask: Int,
    val rxMask: Int,
    val option: Int,
)
