/*
 * A policy effect whose text tells the automatic encoder to skip hardware AV1.
 */
package com.example.bluetoothtest

data object NoAutomaticHardwareAv1 : DevicePolicyEffect {
    override fun describe(): String = "Automatic encoder: skip this hardware AV1 component"
}
