package com.example.bluetoothtest

/**
 * Video Chat link-silence edge: past [SILENCE_NS] of zero inbound on the publisher connection
 * while media is flowing, the edge closes the lane locally. Pure timing logic, so the boundary
 * stays unit-testable off-device.
 *
 * While media has not started or silence is expected, the clock is reset to the current tick, so
 * the watch only speaks while the publisher actually promises bytes.
 */
class ViewerLinkSilenceWatch(private val silenceNs: Long = SILENCE_NS) {
    /** Start of the current judged silence span; 0 = no tick seen yet. */
    private var judgedFromNs = 0L

    /** Silence milliseconds to close with, or null while the span is still young or media is off. */
    fun onTick(nowNs: Long, lastReadNs: Long, mediaStarted: Boolean, silenceExpected: Boolean): Long? {
        // Reset the span start while media is off or silence is expected, so quiet time from
        // before media started is never counted as link silence.
        if (!mediaStarted || silenceExpected) {
            judgedFromNs = nowNs
            return null
        }
        // A zero start means no tick has been seen, so the first judged tick opens the span.
        if (judgedFromNs == 0L) judgedFromNs = nowNs
        // Silence runs from whichever is later, the last read or the span start. For example, span
        // start 10 s, last read 3 s, now 19 s gives 9 s silent, and with the 8 s default this
        // returns 9000.
        val silentNs = nowNs - maxOf(lastReadNs, judgedFromNs)
        // Whole milliseconds, truncated: 8 999 999 999 ns reports 8999.
        return if (silentNs >= silenceNs) silentNs / 1_000_000 else null
    }

    companion object {
        /** Wall-clock check rate while the pane is open. */
        const val CHECK_MS = 500L
        /** Close past 8 s of zero inbound. */
        const val SILENCE_NS = 8_000_000_000L

        /**
         * True when this side may run the silence watch: not while the relay parent watch is
         * already running.
         */
        fun applies(enabled: Boolean, relayParentWatchRunning: Boolean): Boolean =
            enabled && !relayParentWatchRunning

        /** The parseable close line. */
        fun benchmarkLine(silentMs: Long, transport: BluetoothTransportOption, routeCost: Int): String =
            "BENCHMARK viewer_link_silence: silentMs=$silentMs | " +
                "transport=${transport.name} | route=${if (routeCost > 0) "relayed" else "direct"} | " +
                "thresholdMs=${SILENCE_NS / 1_000_000} | action=close"
    }
}
