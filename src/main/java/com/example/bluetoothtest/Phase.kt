package com.example.bluetoothtest

/**
 * Connect phases, in order.
 */
enum class Phase {
    /**
     * Declaration order is the connect order, so insert new phases in sequence.
     */
    IDLE,
    ATTACHING,
    DISCOVERING,
    REQUESTING,
    ADDRESSING,
    CONNECTING,
    BINDING,
    HANDING_OFF,
    DONE
}
