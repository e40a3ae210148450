/*
 * Binds a MainActivity into a parameterless Unit callback that runs streamPresenceBluetoothOn once
 * for each time it is invoked.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityStreamPresenceBluetoothOn(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "streamPresenceBluetoothOn", "streamPresenceBluetoothOn()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).streamPresenceBluetoothOn()
    }
}
