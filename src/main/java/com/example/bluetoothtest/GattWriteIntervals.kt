package com.example.bluetoothtest

/**
 * The phases of one GATT write, in nanoseconds: the write call itself, the callback after the
 * call returned, the waiter's wake-up after the callback, and the whole attempt. A phase whose
 * timestamps are missing is null.
 */
internal data class GattWriteIntervals(
    val apiNs: Long?,
    val callbackAfterApiNs: Long?,
    val wakeupNs: Long?,
    val totalNs: Long,
    /** The callback arrived before the write call returned. */
    val callbackDuringApi: Boolean,
)
