package com.example.bluetoothtest

/** Decision on whether an automatic sync should fire now. */
interface AutoSyncDecision {
    /** Do not sync; [why] gives the reason. */
    data class Skip(val why: String) : AutoSyncDecision

    /** Fire sync now. */
    data class Start(val reason: AutoSyncReason) : AutoSyncDecision

    /** Wait until [untilMs] before deciding again. */
    data class Wait(val untilMs: Long, val reason: AutoSyncReason) : AutoSyncDecision
}
