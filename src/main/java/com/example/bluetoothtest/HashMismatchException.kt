/*
 * Exception subclass that carries only a message and adds no fields.
 */
package com.example.bluetoothtest

class HashMismatchException(
    message: String
) : Exception(message)
