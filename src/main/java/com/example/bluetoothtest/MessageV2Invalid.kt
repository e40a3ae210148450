package com.example.bluetoothtest

/**
 * A Messaging v2 record that does not decode. It is an IllegalArgumentException, so the openers
 * that reject any bad input catch it with the rest.
 */
class MessageV2Invalid(message: String) : IllegalArgumentException(message)
