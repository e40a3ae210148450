/*
 * Turns each delayed post into a WifiScheduler post keyed by a fresh token, returning a handle
 * that cancels only that post.
 */
package com.example.bluetoothtest

/** Adapts the shared [WifiScheduler] to [DirectGroup.Scheduler]. */
class DirectSchedulerAdapter(private val wifi: WifiScheduler) : DirectGroup.Scheduler {
    override fun post(delayMs: Long, block: () -> Unit): DirectGroup.Cancelable {
        val token = Any()
        wifi.postDelayed(token, delayMs, block)
        return DirectGroup.Cancelable { wifi.cancel(token) }
    }
}
