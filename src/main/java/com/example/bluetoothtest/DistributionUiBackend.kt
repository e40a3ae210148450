package com.example.bluetoothtest

/**
 * Process-wide access to the current [DistributionUi]; defaults to
 * [CoreDistributionUi].
 */
object DistributionUiBackend {
    /**
     * Volatile, so a replacement set on one thread is seen by readers on other threads.
     */
    @Volatile
    var current: DistributionUi = CoreDistributionUi
}
