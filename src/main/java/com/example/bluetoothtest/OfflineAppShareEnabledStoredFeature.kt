/*
 * Presents storedFeatureChoice of a bound MainActivity as a function from a string key to a
 * nullable Boolean.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OfflineAppShareEnabledStoredFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedFeatureChoice", "storedFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Every call casts the receiver and forwards the key.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedFeatureChoice(p1)
}
