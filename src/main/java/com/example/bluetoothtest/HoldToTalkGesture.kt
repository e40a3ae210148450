/*
 * Connects HoldToTalkCore to a View's touch events. Its Scheduler is backed by a main-thread
 * Handler that keeps at most one pending runnable. Touch down starts the hold timer, and up or
 * cancel ends talk.
 */
package com.example.bluetoothtest

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

class HoldToTalkGesture(
    canStart: () -> Boolean,
    onTalk: (Boolean) -> Unit,
    holdMs: Long = HoldToTalkCore.DEFAULT_HOLD_MS,
) : View.OnTouchListener {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private val core = HoldToTalkCore(
        object : HoldToTalkCore.Scheduler {
            override fun schedule(delayMs: Long, action: () -> Unit) {
                Runnable {
                    // pending is cleared before the action runs, so a later cancel does not try to
                    // remove a runnable that has already run.
                    pending = null
                    action()
                }.also { runnable ->
                    pending = runnable
                    handler.postDelayed(runnable, delayMs)
                }
            }
            override fun cancel() {
                pending?.let(handler::removeCallbacks)
                pending = null
            }
        },
        canStart,
        onTalk,
        holdMs,
    )
    val talking get() = core.talking
    fun toggleLatched(): Boolean = core.toggleLatched()
    fun release() = core.release()
    fun reset() = core.reset()
    override fun onTouch(view: View, event: MotionEvent): Boolean = when (event.actionMasked) {
        // Returning false lets the view's own handling still see the press.
        MotionEvent.ACTION_DOWN -> core.down().let { false }
        // When talk ended, the event is consumed, so the view's own handling skips it and the
        // pressed state has to be cleared by hand; a short tap is passed on.
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> if (core.up()) { view.isPressed = false; true } else false
        else -> false
    }
}
