package com.example.bluetoothtest

/**
 * Hands out, in order, the recovery steps to try while the camera frame heartbeat is stalled.
 * A pure state machine: each step is returned at most once, then [Step.NONE].
 */
internal class FrameStallLadder(
    private val enabled: Boolean,
    private val benchmarkLaunch: Boolean,
) {
    enum class Step { NONE, TEMPLATE_PREVIEW, GPU_CAPTURE_NEEDS_CALLER, SIZE_STEP_NEEDS_CALLER }

    /**
     * Steps handed out so far; stops at three because NONE never increments it.
     */
    private var taken = 0

    fun next(): Step {
        // Disabled or benchmark runs return before counting, so no step is consumed.
        if (!enabled || benchmarkLaunch) return Step.NONE
        val step = when (taken) {
            0 -> Step.TEMPLATE_PREVIEW
            1 -> Step.GPU_CAPTURE_NEEDS_CALLER
            2 -> Step.SIZE_STEP_NEEDS_CALLER
            else -> Step.NONE
        }
        if (step != Step.NONE) taken++
        return step
    }

    /** Benchmark-row label for [step]. */
    fun responseLabel(step: Step): String = when {
        // Checked before benchmarkLaunch, so this label wins when both hold.
        !enabled -> "off(test_camera_starvation_fallback)"
        benchmarkLaunch -> "off(benchmark_launch)"
        step == Step.NONE -> "exhausted"
        else -> step.name.lowercase()
    }
}
