package com.example.bluetoothtest

/**
 * Gate for the experimental PC streams feature; [PREF] and [EXTRA] name its preference
 * and its test extra.
 */
object PcStreamsFeature {
    const val PREF = "experimental_pc_streams"

    const val EXTRA = "test_pc_streams"

    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var enabled: Boolean = false
}
