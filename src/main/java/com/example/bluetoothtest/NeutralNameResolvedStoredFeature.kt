/*
 * Turns storedFeatureChoice on a given MainActivity into a one-argument function value with a
 * matching name and signature.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class NeutralNameResolvedStoredFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedFeatureChoice", "storedFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Null results pass through, and a receiver that is not a MainActivity throws here.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedFeatureChoice(p1)
}
