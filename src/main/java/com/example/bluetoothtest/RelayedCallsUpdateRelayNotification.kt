/*
 * Exposes updateRelayNotification of a bound MainActivity as a two-argument function that takes a
 * Boolean and an Int and returns Unit.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RelayedCallsUpdateRelayNotification(receiver: Any) :
    FunctionReferenceImpl(2, receiver, MainActivity::class.java, "updateRelayNotification", "updateRelayNotification(ZI)V", 0),
    Function2<Boolean, Int, Unit> {
    /**
     * Forwards both arguments in order.
     */
    override fun invoke(p1: Boolean, p2: Int) = (receiver as MainActivity).updateRelayNotification(p1, p2)
}
