/*
 * Returns role0 unchanged while the window is closed; when it is open, takes at most the first
 * entry of each list.
 */
package com.example.bluetoothtest

internal object WindowOpening {

    fun entries(
        role0: List<OpeningEntry>,
        role3: List<OpeningEntry>,
        windowOpen: Boolean,
    ): List<OpeningEntry> =
        if (!windowOpen) role0
        else (role0.take(1) + role3.take(1)).take(2)
}
