package com.example.bluetoothtest

import android.content.Context

/** Reliability card issues; falls back to the battery exemption issue when the full list fails. */
object CoreReliabilityUi : ReliabilityUi {
    /**
     * Bluetooth stack issues are added after either branch. They are outside the try, so their
     * exceptions propagate.
     */
    override fun issues(context: Context): List<ReliabilityCardIssue> = try {
        BackgroundReliability.cardIssues(context)
    } catch (_: Throwable) {
        listOfNotNull(batteryExemptionIssue(context))
    } + bluetoothStackHealthIssues(context)
}
