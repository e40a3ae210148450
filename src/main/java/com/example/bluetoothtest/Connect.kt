/*
 * A single shared AttemptEffect instance with no fields of its own.
 */
package com.example.bluetoothtest

object Connect : AttemptEffect
