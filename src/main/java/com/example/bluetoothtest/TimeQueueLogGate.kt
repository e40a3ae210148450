package com.example.bluetoothtest

/**
 * Emission gate for the `timequeue` log line.
 *
 * Emits on two triggers only:
 *  - "change": the budget-source label or the over-budget flag flipped since
 *    the previous [trigger];
 *  - "periodic": the queue holds frames and [PERIODIC_NS] has elapsed since
 *    the last emission.
 *
 * An empty queue never emits periodically.
 */
class TimeQueueLogGate(private val periodicNs: Long = PERIODIC_NS) {

    private var lastLogNs: Long = 0L
    private var logged: Boolean = false
    private var lastSource: String? = null
    private var lastOverload: Boolean = false

    /**
     * Decides whether the caller should emit a line now, updating internal
     * state (caller contract: act on a non-null answer).
     *
     * @param nowNs monotonic clock (System.nanoTime()).
     * @param queueNonEmpty queue size != 0.
     * @param source budget-source label as logged.
     * @param overload budget-overload flag.
     * @return "change" / "periodic", or null → do not emit.
     */
    @Synchronized
    fun trigger(nowNs: Long, queueNonEmpty: Boolean, source: String, overload: Boolean): String? {
        // The first call only records a baseline, so it never reports "change".
        val changed = lastSource != null && (source != lastSource || overload != lastOverload)
        lastSource = source
        lastOverload = overload
        // "change" wins over "periodic" and fires even when the queue is empty.
        val reason = when {
            changed -> "change"
            // Before any emission, a non-empty queue emits at once, whatever the clock reads.
            queueNonEmpty && (!logged || nowNs - lastLogNs >= periodicNs) -> "periodic"
            else -> null
        }
        // Any emission, including a change, restarts the periodic countdown.
        if (reason != null) {
            lastLogNs = nowNs
            logged = true
        }
        return reason
    }

    /**
     * Records an out-of-band emission at [nowNs]: restarts the periodic countdown
     * and sets the change trigger's baseline to the given label and
     * over-budget flag. Does not itself emit a line.
     */
    @Synchronized
    fun noteLogged(nowNs: Long, source: String, overload: Boolean) {
        lastLogNs = nowNs
        logged = true
        lastSource = source
        lastOverload = overload
    }

    companion object {
        /** 10 s periodic emission floor. */
        const val PERIODIC_NS = 10_000_000_000L
    }
}
