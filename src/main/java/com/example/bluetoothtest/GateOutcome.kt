package com.example.bluetoothtest

/** Final resolution for one admitted write. */
enum class GateOutcome {
    /** The write completed with success. */
    COMPLETED,

    /** The write completed with a non-success status. */
    FAILED_STATUS,

    /** The write was not queued. */
    NOT_QUEUED,

    /** No completion arrived within the timeout. */
    TIMED_OUT,

    /** A newer write displaced this entry before it resolved. */
    SUPERSEDED,

    /** The queued write was dropped as stuck. */
    DROPPED_STUCK,

    /** The connection was closed, dropping the queued write. */
    CLOSED,
}
