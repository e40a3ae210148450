package com.example.bluetoothtest

import kotlin.ranges.coerceAtLeast

/**
 * Rolling budget for the partial wake-lock. The window starts at the first counted use;
 * once it ages past [windowMs], or the clock moves back before its start, held time
 * resets together with it, so the cap bounds wake-holds per window.
 */
class WakeLockBudget(
    private val store: Store,
    private val capMs: () -> Long,
    private val windowMs: Long = DAY_MS,
) {
    interface Store {
        var heldMs: Long
        var windowStartMs: Long
    }

    /**
     * Remaining held time, consuming nothing. A cap not above zero means no limit.
     */
    fun remainingMs(nowMs: Long): Long {
        val cap = capMs()
        // Returns before rolling the window, so an unlimited cap leaves the stored window
        // untouched.
        if (cap <= 0) return Long.MAX_VALUE
        rollWindow(nowMs)
        // The add method never checks the cap, so held time can exceed it: cap 60_000 with 75_000
        // held gives 0, not -15_000.
        return (cap - store.heldMs).coerceAtLeast(0)
    }

    fun add(nowMs: Long, heldMs: Long) {
        if (heldMs <= 0) return
        rollWindow(nowMs)
        store.heldMs += heldMs
    }

    /**
     * Held time counted in the current window.
     */
    fun heldMs(nowMs: Long): Long {
        rollWindow(nowMs)
        return store.heldMs
    }

    private fun rollWindow(nowMs: Long) {
        // A start of zero or less counts as no window yet, so the first counted use opens one.
        if (
            store.windowStartMs <= 0 ||
            nowMs - store.windowStartMs >= windowMs ||
            nowMs < store.windowStartMs
        ) {
            store.windowStartMs = nowMs
            store.heldMs = 0
        }
    }

    companion object {
        const val DAY_MS: Long = 24 * 60 * 60_000L
    }
}
