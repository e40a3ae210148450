package com.example.bluetoothtest

/**
 * When to hold the screen-off session wake lock, as a pure function, so every
 * release reason is unit-testable against fake time.
 *
 * The lock is held only while ALL of these hold (checked in this order); each
 * negative is one release reason:
 *  1. `enabled` — the toggle is on.
 *  2. `!screenInteractive` — the screen is off.
 *  3. `hopLive` — a hop session is live.
 *  4. `budgetLeftMs > 0` — the day budget is not spent.
 */
object SessionWakeLockPolicy {
    fun decide(
        enabled: Boolean,
        screenInteractive: Boolean,
        hopLive: Boolean,
        budgetLeftMs: Long,
    ): WakeLockDecision = when {
        // The order decides the reason: the first failing check wins. For example, disabled with
        // the screen on reports RELEASE_DISABLED.
        !enabled -> WakeLockDecision.RELEASE_DISABLED
        screenInteractive -> WakeLockDecision.RELEASE_SCREEN_ON
        !hopLive -> WakeLockDecision.RELEASE_IDLE
        // Zero counts as spent, and so does a negative remainder.
        budgetLeftMs <= 0L -> WakeLockDecision.RELEASE_BUDGET
        else -> WakeLockDecision.HOLD
    }
}
