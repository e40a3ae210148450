package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts link-change signals: every reported PHY or carrier change bumps
 * the [epoch].
 */
object LinkChangeEvents {
    /**
     * Atomic, so bumps from different threads are never lost.
     */
    private val counter = AtomicInteger(0)

    val epoch: Int get() = counter.get()

    fun phyChanged() {
        counter.incrementAndGet()
    }

    fun carrierChanged() {
        counter.incrementAndGet()
    }

    /**
     * Attach is a fresh-carrier boundary, not a change from a known carrier,
     * so it does not bump the epoch.
     */
    fun sendCarrierChanged(reason: String) {
        if (reason == "attach") return
        carrierChanged()
    }
}
