package com.example.bluetoothtest

/** This round's ruling on dialing a chat. */
sealed interface ChatDial {
    /** Dial this round. */
    data object Start : ChatDial

    /** Hold off until [untilMs]; [why] gives the reason. */
    data class Wait(val untilMs: Long, val why: String) : ChatDial

    /** Skip this round outright; [why] gives the reason. */
    data class Skip(val why: String) : ChatDial
}
