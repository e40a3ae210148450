package com.example.bluetoothtest

object SilenceGatedCatchUp {

    /**
     * Excess lag above which catch-up continues even over speech.
     */
    const val SPEECH_CATCHUP_LAG_MS: Long = 400

    /**
     * Chunk RMS at or above which a chunk counts as speech.
     */
    const val SPEECH_RMS: Double = 600.0

    /**
     * The speed for the upcoming chunk: speech plays at normal speed unless the
     * excess lag is above [SPEECH_CATCHUP_LAG_MS].
     *
     * @param excessLagMs how far live lag is above the target.
     */
    fun speed(requested: Float, chunkRms: Double, excessLagMs: Long): Float {
        // Speeds at or below normal pass through, so only speeding up is ever gated.
        if (requested <= 1f) return requested
        if (chunkRms < SPEECH_RMS) return requested
        if (excessLagMs > SPEECH_CATCHUP_LAG_MS) return requested
        // For example, requested 1.25 with RMS 800 and excess lag 300 gives 1.0; with excess lag
        // 500 it stays 1.25.
        return 1f
    }
}
