package com.example.bluetoothtest

/**
 * Pure predicates over intent extra keys deciding whether a launch is a
 * calibration launch and whether it skips onboarding. `test_*` extras are
 * honored only in debug builds, and the explicit user-launch flag never
 * grants calibration mode.
 */
object BenchmarkLaunch {
    /** Extra whose presence, in debug builds, skips onboarding. */
    const val EXTRA_OFFLINE_BENCHMARK = "offline_benchmark"

    /** Declares an interactive launch; suppresses calibration mode. */
    const val EXTRA_USER_LAUNCH = "test_user_launch"

    /**
     * Calibration mode declared by the intent extras. [debug] defaults to the
     * real [BuildConfig.DEBUG]; the parameter lets tests exercise the release
     * behavior.
     */
    fun fromExtras(keys: Set<String>, userLaunch: Boolean, debug: Boolean = BuildConfig.DEBUG): Boolean =
        debug && !userLaunch && keys.any { it.startsWith("test_") }

    /**
     * The offline_benchmark extra skips onboarding in debug builds only. It never enables
     * calibration because it lacks the "test_" prefix. It also skips onboarding regardless of
     * userLaunch.
     */
    fun skipsOnboarding(keys: Set<String>, userLaunch: Boolean, debug: Boolean = BuildConfig.DEBUG): Boolean =
        fromExtras(keys, userLaunch, debug) || (debug && EXTRA_OFFLINE_BENCHMARK in keys)
}
