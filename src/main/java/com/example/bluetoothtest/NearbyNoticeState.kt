package com.example.bluetoothtest

/** Local notification state. */
data class NearbyNoticeState(
    val bestRelease: Int = 0,
    val bestReleaseKey: Boolean = false,
    val seenAtMs: Long = 0L,
    val dismissedRelease: Int = 0,
    val dismissedAtMs: Long = 0L,
)
