/*
 * Possible outcomes of mapping a notification action onto the call phase.
 */
package com.example.bluetoothtest

enum class CallNotificationCommand {
    ACCEPT,
    DECLINE,
    CANCEL,
    HANG_UP,
    IGNORE,
}
