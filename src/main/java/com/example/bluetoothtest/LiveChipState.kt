package com.example.bluetoothtest

/**
 * The states of the live-screen status chip.
 *
 * The two `_WAITING` cases are shown apart from the states they lead to, so a waiting stream is not
 * presented as one that is already on the air.
 */
enum class LiveChipState {
    NOT_LIVE,
    LIVE,
    PAUSED,
    /**
     * Kept separate from WATCHING so waiting is not shown as watching.
     */
    WATCH_WAITING,
    WATCHING,
    RELAY_WAITING,
    RELAYING,
}
