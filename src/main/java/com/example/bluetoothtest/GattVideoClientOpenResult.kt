/*
 * Returns the GattVideoConnection, or null, that the shared AtomicReference holds at the moment of
 * each call.
 */
package com.example.bluetoothtest

import java.util.concurrent.atomic.AtomicReference

internal class GattVideoClientOpenResult(
    private val receiver: AtomicReference<GattVideoConnection?>,
) : () -> GattVideoConnection? {
    override fun invoke(): GattVideoConnection? =
        receiver.get()
}
