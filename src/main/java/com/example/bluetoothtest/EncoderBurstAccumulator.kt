package com.example.bluetoothtest

/**
 * Everything one encoder produced in one session, reduced to its burst numbers.
 *
 * A burst is measured against the bitrate that was being requested when the
 * frame left the encoder.
 */
class EncoderBurstAccumulator {
    var frames = 0
        private set
    var largestBytes = 0
        private set

    /** Seconds needed to send the largest burst at the rate it was requested. */
    var maxBurstSeconds = 0.0
        private set

    fun record(bytes: Int, requestedBps: Int) {
        // Empty frames or an unknown rate are neither counted nor measured.
        if (bytes <= 0 || requestedBps <= 0) return
        frames++
        val burstSeconds = bytes * 8.0 / requestedBps
        if (burstSeconds > maxBurstSeconds) {
            maxBurstSeconds = burstSeconds
            // This is the frame with the worst burst, which need not be the most bytes when the
            // requested rate changed.
            largestBytes = bytes
        }
    }

    /** null until at least [minFrames] frames were recorded. */
    fun sessionBurstSeconds(minFrames: Int): Double? =
        maxBurstSeconds.takeIf { frames >= minFrames }
}
