package com.example.bluetoothtest

/**
 * Policy effect: a connected link that gives no ATT answer for [remoteFullAfterMs] is classified and the
 * phone fingerprint is logged.
 */
data class GattLinkSilenceDetector(val remoteFullAfterMs: Long) : DevicePolicyEffect {
    /**
     * This only describes the effect; the threshold is printed in milliseconds as given.
     */
    override fun describe() =
        "classify a connected link with no ATT answer for $remoteFullAfterMs ms " +
            "and log the phone fingerprint"
}
