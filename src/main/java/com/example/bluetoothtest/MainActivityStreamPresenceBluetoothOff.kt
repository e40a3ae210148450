/*
 * Wraps a MainActivity as a no-argument action; each invoke calls streamPresenceBluetoothOff on
 * it, and a receiver of any other type throws ClassCastException.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityStreamPresenceBluetoothOff(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "streamPresenceBluetoothOff", "streamPresenceBluetoothOff()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).streamPresenceBluetoothOff()
    }
}
