package com.example.bluetoothtest

/**
 * Decides whether an inbound call rings.
 */
fun interface CallGate {
    /**
     * Only a RING result lets the call ring; the other decisions decline it.
     */
    fun check(caller: IncomingCaller): CallGateDecision
}
