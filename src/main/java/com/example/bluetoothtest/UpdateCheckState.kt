package com.example.bluetoothtest

/**
 * The update check's stored state; a timestamp of 0 means "never". [notBeforeMs] is a
 * rate-limit hold, [latestTag] the newest release tag the server answered, [askedAtMs] when the
 * one-time question was answered.
 */
data class UpdateCheckState(
    val lastAttemptMs: Long = 0L,
    val notBeforeMs: Long = 0L,
    val lastReachedMs: Long = 0L,
    val latestTag: String? = null,
    val askedAtMs: Long = 0L,
)
