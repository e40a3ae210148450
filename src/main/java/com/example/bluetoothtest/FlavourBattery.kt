package com.example.bluetoothtest

import android.content.Context

/**
 * Which way this flavour asks for battery-optimisation exemption: a direct request.
 */
object FlavourBattery {
    /** This flavour makes a direct request. */
    const val directRequest: Boolean = true

    /** The spec for the direct prompt. */
    fun requestSpec(packageName: String): BatteryIntentSpec = BatteryExemptionPrompt.directSpec(packageName)

    /** This flavour keeps the given guidance text. */
    fun guidanceText(fallback: Int): Int = fallback

    /** Nothing to explain in this flavour. */
    fun explain(context: Context) {
        // No-op.
    }
}
