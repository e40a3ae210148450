/*
 * Turns MainActivity.launchExtra into a one-argument function bound to one activity, keeping the
 * method's name and signature.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CallReachabilityEnabledLaunchExtra(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "launchExtra", "launchExtra(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * The receiver is cast on every call, not at construction.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).launchExtra(p1)
}
