/*
 * Binds MainActivity.storedCallFeatureChoice to an instance and exposes it as a Function1 from
 * String to a nullable Boolean.
 */
package com.example.bluetoothtest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PeerLabelFeatureStoredCallFeature(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedCallFeatureChoice", "storedCallFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0),
    Function1<String, Boolean?> {
    /**
     * Forwards the key, and a null result is not replaced.
     */
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedCallFeatureChoice(p1)
}
