package com.example.bluetoothtest

/** Receives carrier changes. */
fun interface CarrierListener {
    /**
     * A throw here is caught by CarrierListeners.notify and reported by class name.
     */
    fun onCarrierChange(change: CarrierChange)
}
