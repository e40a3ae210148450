package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log

/**
 * Debug-only wiring for the call-join timeline: one shared [CallJoinTimeline] plus the
 * [FirstNonBlackWatch] that reports into it. Every entry point is a no-op in release builds
 * (CallJoinTimeline(enabled = BuildConfig.DEBUG) drops every call). Timings are elapsedRealtime
 * values taken on one device, so no cross-device clock sync is needed.
 */
object CallJoinStages {
    val current =
        CallJoinTimeline(
            enabled = BuildConfig.DEBUG,
            clockMs = { SystemClock.elapsedRealtime() },
            log = { Log.i("BluetoothVideo", it) },
        )

    // Watches for the first non-black frame and reports it into [current]. Cleared at each attempt
    // boundary by begin().
    val nonBlack =
        FirstNonBlackWatch(current, { SystemClock.elapsedRealtime() })

    // Resets the non-black watch and opens a new timeline attempt for [role].
    fun begin(role: String) {
        // Clears the watch before opening the attempt, so it carries no state from the previous
        // attempt into the new one.
        nonBlack.reset()
        current.begin(role)
    }

    // A no-op until begin(); returns true only the first time a stage is marked in the current attempt.
    fun mark(
        stage: CallJoinStage,
        detail: String = "",
    ) = current.mark(stage, detail)

    fun noteTap(source: String = "user") = current.noteTap(source)

    // Mean Rec.601 luma over an ARGB sample; null for an empty sample.
    fun meanLuma(argb: IntArray): Double? {
        if (argb.isEmpty()) return null
        var sum = 0.0
        for (px in argb) {
            // Unpacks the 0xAARRGGBB layout. Each channel is masked to 8 bits, so alpha and the
            // sign bit are ignored.
            val r = (px shr 16) and 0xFF
            val g = (px shr 8) and 0xFF
            val b = px and 0xFF
            // For example, pure white (255,255,255) adds 255.0, and pure red adds about 76.2.
            sum += 0.299 * r + 0.587 * g + 0.114 * b
        }
        return sum / argb.size
    }

    /** A mean luma below this counts as black. */
    private const val BLACK_LUMA_MAX = 3.0

    /**
     * The test is strict, so a mean of exactly 3.0 is not black.
     */
    fun black(meanLuma: Double) = meanLuma < BLACK_LUMA_MAX
}
