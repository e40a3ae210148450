package com.example.bluetoothtest

/**
 * Detects voice routes where an acoustic echo loop is possible and no
 * echo canceler is known to be active.
 */
object EchoRisk {
    /**
     * @param communicationMode whether the audio is in communication mode.
     * @param aecEnabledByApp whether the application has enabled an AEC; null if unknown.
     * @param aecInFramework whether the framework applies an AEC on the route; null if unknown.
     * @param loudspeaker whether the loudspeaker is used.
     * @return `true` in communication mode on the loudspeaker when neither AEC is known to be enabled.
     */
    fun atRisk(
        communicationMode: Boolean,
        aecEnabledByApp: Boolean?,
        aecInFramework: Boolean?,
        loudspeaker: Boolean,
    ): Boolean = communicationMode && loudspeaker &&
        aecEnabledByApp != true && aecInFramework != true
}
