package com.example.bluetoothtest

/**
 * Detachment policy for the Wi-Fi child of a receiver node.
 *
 * Link health is judged from the child's cadence p95, measured over the current child
 * connection, against the stream's expected frame interval and the baseline captured when
 * the child connected. A child is detached after [REQUIRED_UNSTABLE_OBSERVATIONS]
 * consecutive unstable observations, or after as many consecutive observations in which its
 * dropped audio packet count grew.
 */
internal class ReceiverNodeHealthPolicy(
    private val fps: Int,
    baselineP95: Boolean = DebugTunables.receiverNodeBaselineP95,
) {
    /**
     * fps is floored at 1 so a zero or negative rate cannot divide by zero; 30 fps gives about
     * 33.3 ms.
     */
    private val expectedFrameIntervalMs = 1_000.0 / fps.coerceAtLeast(1)
    /**
     * Cadence is judged only after three seconds of frames, capped at 180 samples: 30 fps needs
     * 90, while 120 fps needs 180 rather than 360.
     */
    val minimumSamples: Int = (fps.coerceAtLeast(1) * OBSERVATION_SECONDS)
        .coerceAtMost(MAXIMUM_REQUIRED_SAMPLES)
    private var baselineFrameIntervalMs = expectedFrameIntervalMs
    private var baselineP95Ms = 0.0
    private val baselineP95 = baselineP95
    private var consecutiveUnstableObservations = 0
    private var consecutiveAudioLossObservations = 0
    private var lastAudioDroppedPacketsSinceChild = 0L

    @Synchronized
    fun childConnected(baseline: LatencySnapshot) {
        baselineFrameIntervalMs =
            if (baseline.samples >= fps.coerceAtLeast(1)) {
                maxOf(expectedFrameIntervalMs, baseline.p50Ms)
            } else {
                expectedFrameIntervalMs
            }
        baselineP95Ms =
            if (baselineP95 && baseline.samples >= fps.coerceAtLeast(1)) {
                baseline.p95Ms
            } else {
                0.0
            }
        consecutiveUnstableObservations = 0
        consecutiveAudioLossObservations = 0
        // Dropped-packet counting restarts with each child, so growth is measured per connection.
        lastAudioDroppedPacketsSinceChild = 0L
    }

    @Synchronized
    fun childDisconnected() {
        baselineFrameIntervalMs = expectedFrameIntervalMs
        baselineP95Ms = 0.0
        consecutiveUnstableObservations = 0
        consecutiveAudioLossObservations = 0
        lastAudioDroppedPacketsSinceChild = 0L
    }

    @Synchronized
    fun shouldDetachChild(
        cadence: LatencySnapshot?,
        audioDroppedPacketsSinceChild: Long = 0L,
    ): Boolean {
        // Loss counts only when the dropped count grew since the previous observation, so a flat
        // count resets the streak.
        val audioLossContinued = audioDroppedPacketsSinceChild > lastAudioDroppedPacketsSinceChild
        lastAudioDroppedPacketsSinceChild = audioDroppedPacketsSinceChild
        consecutiveAudioLossObservations =
            if (audioLossContinued) consecutiveAudioLossObservations + 1 else 0
        // The audio streak is updated before this early return, so sustained loss still detaches a
        // child with too few cadence samples.
        if (cadence == null || cadence.samples < minimumSamples) {
            return consecutiveAudioLossObservations >= REQUIRED_UNSTABLE_OBSERVATIONS
        }
        // At 30 fps with a baseline p50 of 40 ms and a p95 of 50 ms, the limits are 58.3, 54 and
        // 67.5 ms, so p95 must exceed 67.5 ms.
        val maximumHealthyP95Ms = maxOf(
            expectedFrameIntervalMs * MAXIMUM_FRAME_INTERVAL_FACTOR,
            baselineFrameIntervalMs * MAXIMUM_BASELINE_REGRESSION_FACTOR,
            baselineP95Ms * MAXIMUM_BASELINE_REGRESSION_FACTOR,
        )
        if (cadence.p95Ms > maximumHealthyP95Ms) {
            consecutiveUnstableObservations += 1
        } else {
            consecutiveUnstableObservations = 0
        }
        return consecutiveUnstableObservations >= REQUIRED_UNSTABLE_OBSERVATIONS ||
            consecutiveAudioLossObservations >= REQUIRED_UNSTABLE_OBSERVATIONS
    }

    private companion object {
        const val REQUIRED_UNSTABLE_OBSERVATIONS = 3
        const val OBSERVATION_SECONDS = 3
        const val MAXIMUM_REQUIRED_SAMPLES = 180

        // Headroom above the expected frame interval.
        const val MAXIMUM_FRAME_INTERVAL_FACTOR = 1.75

        // Allowed regression over the baseline captured when the child connected.
        const val MAXIMUM_BASELINE_REGRESSION_FACTOR = 1.35
    }
}
