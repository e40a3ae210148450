/*
 * Returns the AtomicReference's current string on each call, so later writes are seen.
 */
package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicReference

internal class GattVideoClientOpenError(
    private val receiver: AtomicReference<String?>,
) : () -> String? {
    override fun invoke(): String? =
        receiver.get()
}
