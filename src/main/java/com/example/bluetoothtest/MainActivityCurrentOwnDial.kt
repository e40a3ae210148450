/*
 * Turns a MainActivity into a no-argument function that returns its currentOwnDial result, which
 * may be null; a receiver of any other type throws on invoke.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityCurrentOwnDial(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "currentOwnDial", "currentOwnDial()Lcom/example/bluetoothtest/OwnDial;", 0), () -> OwnDial? {
    override fun invoke(): OwnDial? = (receiver as MainActivity).currentOwnDial()
}
