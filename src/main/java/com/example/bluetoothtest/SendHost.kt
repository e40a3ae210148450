/*
 * An attempt effect with no data, held as a single object instance.
 */
package com.example.bluetoothtest

internal object SendHost : AttemptEffect
