/*
 * Maps a PowerManager thermal status to streaming decisions: from CRITICAL, streaming is blocked
 * and calls fall back to voice. When reduction is enabled, fps and bitrate are scaled to 90% from
 * MODERATE and to 80% from SEVERE.
 */
package com.example.bluetoothtest

import android.os.PowerManager

object ThermalGuardPolicy {
    fun shouldBlockStreaming(status: Int): Boolean {
        return status >= PowerManager.THERMAL_STATUS_CRITICAL
    }

    fun callVideoAllowed(status: Int): Boolean {
        return !shouldBlockStreaming(status)
    }

    fun callTypeAtHeat(requested: CallType, status: Int): CallType {
        return if (callVideoAllowed(status)) requested else CallType.VOICE
    }

    /**
     * True only from MODERATE up to just below CRITICAL, because at CRITICAL the stream is blocked
     * instead.
     */
    fun shouldReduceWorkload(status: Int, reductionEnabled: Boolean): Boolean {
        return reductionEnabled &&
            status >= PowerManager.THERMAL_STATUS_MODERATE &&
            !shouldBlockStreaming(status)
    }

    fun workloadPercent(status: Int, reductionEnabled: Boolean): Int {
        if (!reductionEnabled) return 100
        return when {
            status >= PowerManager.THERMAL_STATUS_SEVERE -> 80
            status >= PowerManager.THERMAL_STATUS_MODERATE -> 90
            else -> 100
        }
    }

    fun maximumFps(selectedFps: Int, status: Int, reductionEnabled: Boolean): Int {
        return scale(selectedFps, workloadPercent(status, reductionEnabled))
    }

    fun maximumBitrate(selectedBitrate: Int, status: Int, reductionEnabled: Boolean): Int {
        return scale(selectedBitrate, workloadPercent(status, reductionEnabled))
    }

    // Rounds selected * percent / 100 to the nearest integer, kept within [1, selected].
    private fun scale(selected: Int, percent: Int): Int {
        // Example: 30 fps at 90% gives (2700 + 50) / 100 = 27, and 1 at 80% rounds to 1. Widening
        // to Long keeps large bitrates from overflowing.
        return ((selected.toLong() * percent + 50L) / 100L)
            .toInt()
            .coerceIn(1, selected)
    }
}
