/*
 * Tracks push-to-talk state without platform classes. down() arms a timer through the Scheduler,
 * and talk starts only if holdMs passes while canStart is still true. up() cancels the timer and
 * ends talk, so a tap shorter than holdMs never starts talk. onTalk fires on every change except
 * in reset, which clears the state silently.
 */
package com.example.bluetoothtest

class HoldToTalkCore(
    private val scheduler: Scheduler,
    private val canStart: () -> Boolean,
    private val onTalk: (Boolean) -> Unit,
    val holdMs: Long = DEFAULT_HOLD_MS,
) {
    interface Scheduler {
        fun schedule(delayMs: Long, action: () -> Unit)
        fun cancel()
    }
    var talking = false
        private set
    fun down() {
        if (talking) {
            talking = false
            onTalk(false)
        }
        scheduler.cancel()
        if (canStart()) scheduler.schedule(holdMs) { onHoldElapsed() }
    }
    /**
     * Returns true only when this call ended talk, which lets callers tell a hold from a short
     * tap.
     */
    fun up(): Boolean {
        scheduler.cancel()
        if (!talking) return false
        talking = false
        onTalk(false)
        return true
    }
    fun release() {
        up()
    }
    fun reset() {
        scheduler.cancel()
        talking = false
    }
    fun toggleLatched(): Boolean {
        scheduler.cancel()
        if (talking) {
            talking = false
            onTalk(false)
        } else if (canStart()) {
            talking = true
            onTalk(true)
        }
        return talking
    }
    private fun onHoldElapsed() {
        // canStart is checked again because conditions can change during the delay.
        if (talking || !canStart()) return
        talking = true
        onTalk(true)
    }
    companion object {
        const val DEFAULT_HOLD_MS = 350L
    }
}
