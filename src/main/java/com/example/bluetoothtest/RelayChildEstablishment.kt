/*
 * Holds a single EstablishmentFailureTracker shared by the whole process.
 */
package com.example.bluetoothtest

/**
 * Session-wide establishment-failure tally.
 */
internal object RelayChildEstablishment {
    val tracker = EstablishmentFailureTracker()
}
