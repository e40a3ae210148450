package com.example.bluetoothtest

private object MicrophoneOpusEncoderNull : () -> Nothing? { // supplier that always yields null
    /**
     * Nothing? allows only null, so callers can never receive an encoder from this supplier.
     */
    override fun invoke(): Nothing? = null
}
