package com.example.bluetoothtest

/**
 * These are three bind outcomes. The two failures differ by whether they happened before or after
 * the ticket.
 */
enum class BindCode {
    BOUND,
    REJECTED_BEFORE_TICKET,
    FAILED_AFTER_TICKET
}
