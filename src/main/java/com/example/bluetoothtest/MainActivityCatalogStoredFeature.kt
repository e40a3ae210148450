/*
 * Adapts a MainActivity instance into a String-to-nullable-Boolean function that forwards each key
 * to storedFeatureChoice; the receiver must be a MainActivity or invoke throws.
 */
package com.example.bluetoothtest

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class MainActivityCatalogStoredFeature(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "storedFeatureChoice", "storedFeatureChoice(Ljava/lang/String;)Ljava/lang/Boolean;", 0), (String) -> Boolean? {
    override fun invoke(p1: String): Boolean? = (receiver as MainActivity).storedFeatureChoice(p1)
}
