/*
 * Adapts storedCallFeatureChoice on a bound MainActivity into a function value from a string key
 * to a nullable Boolean.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CallUxFeaturesStoredCallFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedCallFeatureChoice", "storedCallFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Throws ClassCastException if the bound receiver is not a MainActivity.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedCallFeatureChoice(p1)
}
