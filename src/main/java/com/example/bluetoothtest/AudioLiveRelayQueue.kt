package com.example.bluetoothtest

/**
 * Relay queue state for live audio: whether shedding is age-bound, the
 * child's health and the number of shed records.
 */
class AudioLiveRelayQueue(
    val ageBound: Boolean,
) {
    val health = AudioLiveChildHealth()
    /**
     * Volatile so other threads read the latest count.
     */
    @Volatile var shedRecords: Long = 0L
}
