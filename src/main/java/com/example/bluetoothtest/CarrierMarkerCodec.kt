package com.example.bluetoothtest

/**
 * Converts cutover markers to and from the bytes carried in a carrier's lane.
 */
interface CarrierMarkerCodec {
    /**
     * The returned bytes are what decode turns back into a Wire.
     */
    fun encode(wire: CarrierCutover.Wire): ByteArray

    /** Null when the payload is not a marker this codec handles. */
    fun decode(payload: ByteArray): CarrierCutover.Wire?
}
