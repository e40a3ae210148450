/*
 * Exposes relayedCallsDeviceState of a bound MainActivity as a no-argument function returning a
 * HelperDeviceState, with arity 0 given to the reference.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RelayedCallsDeviceState(receiver: Any) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "relayedCallsDeviceState", "relayedCallsDeviceState()Lcom/example/bluetoothtest/HelperDeviceState;", 0),
    Function0<HelperDeviceState> {
    /**
     * Each call queries the activity again rather than caching a state.
     */
    override fun invoke(): HelperDeviceState = (receiver as MainActivity).relayedCallsDeviceState()
}
