/*
 * Reasons a stale viewer picture is cleared, each with a label.
 */
package com.example.bluetoothtest

enum class ViewerStaleClearReason(val label: String) {
    FRAME("frame"),
    PAUSED("paused"),
    ENDED("ended"),
    RESET("reset"),
}
