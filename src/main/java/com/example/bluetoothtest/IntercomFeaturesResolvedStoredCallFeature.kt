/*
 * Wraps storedCallFeatureChoice of a captured MainActivity as a one-argument function value,
 * keeping the method name and JVM descriptor for the reference.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class IntercomFeaturesResolvedStoredCallFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedCallFeatureChoice", "storedCallFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Casts and forwards, returning null unchanged.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedCallFeatureChoice(p1)
}
