package com.example.bluetoothtest

/**
 * Thrown when a PC can only be called with "Hide my ID from strangers" on.
 */
class PcNeedsBmh3Exception :
    IllegalStateException(PcCallTargets.BMH3_OFF_MESSAGE)
