/*
 * Recovery choice for a failed scan, with a lowercase log label.
 */
package com.example.bluetoothtest

enum class ScanFailureAction(val label: String) {
    RESTART("restart"),
    BACK_OFF("back_off"),
    REPORT("report"),
}
