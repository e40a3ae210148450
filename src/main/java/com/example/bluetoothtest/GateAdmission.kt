package com.example.bluetoothtest

/** Synchronous result of admitting a gated write attempt. */
enum class GateAdmission {
    /** The write was admitted and succeeded immediately. */
    IMMEDIATE_OK,

    /** The write failed immediately; nothing is queued. */
    IMMEDIATE_FAILED,

    /** The write is queued, awaiting its completion. */
    QUEUED,

    /** Dropped because a queued write is stuck. */
    DROPPED_STUCK,

    /** Dropped because the connection was closed. */
    DROPPED_CLOSED,
    ;

    /** The attempt ran successfully or waits its turn. */
    val accepted: Boolean get() = this == IMMEDIATE_OK || this == QUEUED
}
