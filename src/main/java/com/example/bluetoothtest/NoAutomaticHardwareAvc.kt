/*
 * A policy effect whose text tells the automatic encoder to skip hardware H.264.
 */
package com.example.bluetoothtest

data object NoAutomaticHardwareAvc : DevicePolicyEffect {
    override fun describe(): String = "Automatic encoder: skip this hardware H.264 component"
}
