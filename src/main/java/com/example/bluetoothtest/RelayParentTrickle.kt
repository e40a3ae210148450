package com.example.bluetoothtest

/**
 * Pure parent-quality trickle detector. Judges the received byte rate over 5 s windows:
 * a window whose rate falls below streamBitrateKbps / [FLOOR_DIVISOR] while the stream
 * was never paused on our side reports the parent as trickling.
 */
class RelayParentTrickle(streamBitrateKbps: Int, startedNs: Long) {

    companion object {
        /** A healthy parent delivers at least bitrate / 8 within each window. */
        const val FLOOR_DIVISOR = 8
    }

    /** Stream bitrate the floor is derived from; 0 or less disables judging. */
    @Volatile var streamBitrateKbps: Int = streamBitrateKbps

    private var windowStartNs = startedNs
    private var windowStartBytes = 0L
    private var pausedInWindow = false

    /** Returns the low window's observed kbps on the tick it elapses below the floor, else null. */
    fun onTick(nowNs: Long, bytesRead: Long, paused: Boolean, armed: Boolean = true): Int? {
        // While unarmed the window keeps restarting, so measurement begins at the moment of arming.
        if (!armed) {
            windowStartNs = nowNs; windowStartBytes = bytesRead; pausedInWindow = false
            return null
        }
        if (paused) pausedInWindow = true
        val elapsed = nowNs - windowStartNs
        if (elapsed < 5_000_000_000L) return null
        // Bytes to kbps: bytes * 8 * 1e9 / elapsedNs / 1000, e.g. 62,500 bytes over 5 s gives 100
        // kbps.
        val kbps = ((bytesRead - windowStartBytes) * 8_000_000L / elapsed).toInt()
        val judged = !pausedInWindow && streamBitrateKbps > 0

        windowStartNs = nowNs
        windowStartBytes = bytesRead
        // A pause still active at the boundary also excludes the next window from judging.
        pausedInWindow = paused
        // Example: at 128 kbps the floor is 16, so 15 kbps is reported and 16 is not.
        return if (judged && kbps.toLong() * FLOOR_DIVISOR < streamBitrateKbps) kbps else null
    }
}
