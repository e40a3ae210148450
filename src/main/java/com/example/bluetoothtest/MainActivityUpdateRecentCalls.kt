/*
 * Binds a MainActivity as a no-argument action whose invoke calls updateRecentCalls on that
 * activity and returns nothing.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityUpdateRecentCalls(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "updateRecentCalls", "updateRecentCalls()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).updateRecentCalls()
    }
}
