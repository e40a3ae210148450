package com.example.bluetoothtest

/**
 * Why a store/forward session ended, with its on-wire code.
 */
enum class StoreForwardDoneReason(val wireValue: Int) {
    /**
     * These numbers go on the wire, so changing one breaks agreement with peers.
     */
    NORMAL(0),
    SUSPEND(1),
    TIMEOUT(2),
    ERROR(3),
    RATE_LIMITED(4),
    IDLE(5),
}
