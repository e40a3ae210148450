package com.example.bluetoothtest

/**
 * Example: screen-only reachable with no code match refuses; either false input lets the meet go
 * on.
 */
object MeetScreenGate {

    /**
     * Whether the meet dies here: a peer reachable only through the screen is
     * refused unless the link matched the code.
     */
    fun refuses(screenOnlyReachable: Boolean, linkMatchedCode: Boolean): Boolean =
        screenOnlyReachable && !linkMatchedCode
}
