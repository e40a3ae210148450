/*
 * Turns launchExtra of a given MainActivity into a one-argument function from a string key to
 * Boolean or null.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RelayedCallsEnabledLaunchExtra(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "launchExtra", "launchExtra(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Casts the receiver and forwards on each call.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).launchExtra(p1)
}
