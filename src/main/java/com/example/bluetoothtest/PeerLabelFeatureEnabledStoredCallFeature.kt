/*
 * Adapts storedCallFeatureChoice on a bound MainActivity into a one-argument function value,
 * recording its name and JVM signature for the reference.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PeerLabelFeatureEnabledStoredCallFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedCallFeatureChoice", "storedCallFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Returns the call's nullable result as is.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedCallFeatureChoice(p1)
}
