package com.example.bluetoothtest

/**
 * Cause bucket for an [ExitRecord], collapsing the numeric
 * [android.app.ApplicationExitInfo.getReason] value into coarse classes.
 */
enum class ExitCause {
    /** Process exited itself. */
    SELF,

    /** Requested or stopped by the user. */
    USER,

    /** Out of memory or excessive resource use. */
    MEMORY_OR_RESOURCES,

    /** Killed by a signal or by system policy. */
    SYSTEM_POLICY,

    /** Crash, native crash, app not responding, or initialization failure. */
    APP_FAULT,

    PLATFORM_RESTART,
    UNKNOWN;

    companion object {
        /**
         * Any reason not listed here, including 0 and negative values, maps to UNKNOWN.
         */
        fun of(reason: Int): ExitCause = when (reason) {
            1 ->
                SELF
            10, 11 ->
                USER
            3, 9 ->
                MEMORY_OR_RESOURCES
            4, 5, 6, 7 ->
                APP_FAULT
            2, 12, 13, 14 ->
                SYSTEM_POLICY
            8, 15, 16 ->
                PLATFORM_RESTART
            else -> UNKNOWN
        }
    }
}
