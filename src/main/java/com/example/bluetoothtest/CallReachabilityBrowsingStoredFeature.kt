/*
 * Wraps a bound MainActivity so storedFeatureChoice can be passed as a function from a string key
 * to a nullable Boolean.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CallReachabilityBrowsingStoredFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedFeatureChoice", "storedFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * A null from storedFeatureChoice is returned as is, not mapped to false.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedFeatureChoice(p1)
}
