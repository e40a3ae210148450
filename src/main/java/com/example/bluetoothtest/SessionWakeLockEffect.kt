package com.example.bluetoothtest

/**
 * Device-policy effect: hold a renewable partial wake lock during a screen-off
 * active session.
 *
 * Trigger & policy: [SessionWakeLockPolicy] (pure) + [SessionWakeLockController]
 * (lifecycle).
 */
data object SessionWakeLockEffect : DevicePolicyEffect {
    /**
     * This is a description only. The lock is acquired and released by SessionWakeLockController.
     */
    override fun describe(): String =
        "hold a renewable partial wake lock (meshlive:session) during a screen-off " +
            "active session"
}
