package com.example.bluetoothtest

/** Outcome of one wake-lock evaluation: keep holding, or the reason to release. */
enum class WakeLockDecision {
    /**
     * Only HOLD keeps the lock; every other value names a release reason.
     */
    HOLD,
    RELEASE_DISABLED,
    RELEASE_SCREEN_ON,
    RELEASE_IDLE,
    RELEASE_BUDGET,
}
