package com.example.bluetoothtest

/**
 * Pure decision logic for the frame-stall watchdog — no Android or wall-clock dependencies.
 *
 * - NO_FRAMES: [FIRST_FRAME_MS] elapsed and no frames arrived at all.
 * - TOO_FEW: [WINDOW_MS] elapsed with fewer than [MIN_FRAMES] frames.
 */
internal object FrameStallWatchdog {
    enum class Verdict { OK, NO_FRAMES, TOO_FEW }

    const val FIRST_FRAME_MS = 1500L

    const val WINDOW_MS = 2000L

    const val MIN_FRAMES = 3

    fun verdict(elapsedMs: Long, frames: Int): Verdict = when {
        // Checked first: zero frames at 2000 ms or later matches both rules, and NO_FRAMES wins.
        elapsedMs >= FIRST_FRAME_MS && frames == 0 -> Verdict.NO_FRAMES
        // Only one or two frames reach here, since zero frames after 1500 ms already returned
        // NO_FRAMES.
        elapsedMs >= WINDOW_MS && frames < MIN_FRAMES -> Verdict.TOO_FEW
        else -> Verdict.OK
    }

    /** One grep-able BENCHMARK line per watchdog firing. */
    fun benchmarkLine(
        verdict: Verdict,
        elapsedMs: Long,
        frames: Int,
        template: String,
        streams: String,
        response: String,
    ): String =
        "BENCHMARK camera_frame_stall: verdict=$verdict | elapsedMs=$elapsedMs | " +
            "frames=$frames | template=$template | streams=$streams | response=$response"
}
