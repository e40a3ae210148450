package com.example.bluetoothtest

class BlankCaptureEvidence(
    private val frameMs: Long,
    private val neverSignalMs: Long = NEVER_SIGNAL_MS,
    private val persistentMs: Long = PERSISTENT_MS,
) {
    enum class Verdict { NONE, NEVER_SIGNAL, PERSISTENT }

    private var everSignal = false
    private var zeroFrames = 0L
    private var fired = false

    /**
     * With frameMs=33, 243 zero frames give 8019 ms, which is past NEVER_SIGNAL_MS.
     */
    val zeroMs: Long get() = zeroFrames * frameMs

    /** A zero peak counts as a blank frame; any other value resets the evidence. */
    fun onFrame(peak: Int): Verdict {
        if (peak != 0) {
            everSignal = true
            zeroFrames = 0
            // A nonzero peak re-arms detection but keeps everSignal set, unlike reset().
            fired = false
            return Verdict.NONE
        }
        zeroFrames++
        if (fired) return Verdict.NONE // once a verdict fires, stay until a nonzero frame resets
        val verdict = when {
            // With the defaults, a stream blank from the start reports NEVER_SIGNAL at 8 s. After
            // any signal, only PERSISTENT at 30 s can fire.
            !everSignal && zeroMs >= neverSignalMs -> Verdict.NEVER_SIGNAL
            zeroMs >= persistentMs -> Verdict.PERSISTENT
            else -> Verdict.NONE
        }
        if (verdict != Verdict.NONE) fired = true
        return verdict
    }

    /** Clears all evidence and re-arms detection. */
    fun reset() {
        everSignal = false
        zeroFrames = 0
        fired = false
    }

    companion object {
        const val NEVER_SIGNAL_MS = 8_000L
        const val PERSISTENT_MS = 30_000L
    }
}
